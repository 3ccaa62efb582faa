/*
 * Stand-in for the FCM client's RemoteMessage (com.google.firebase:firebase-messaging): a message
 * made from a Bundle of string data, as FCM hands a data message to the app.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
