/*
 * Stand-in for the FCM client's FirebaseMessagingService (com.google.firebase:firebase-messaging):
 * a plain Service whose two callbacks a subclass overrides. Without Play services nothing calls
 * them but the caller that plays FCM, such as a test.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
