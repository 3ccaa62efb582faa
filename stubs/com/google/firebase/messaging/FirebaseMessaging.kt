/*
 * Stand-in for the FCM client's FirebaseMessaging (com.google.firebase:firebase-messaging), which
 * needs Google's servers and Play services: only the members that this project calls. The token is
 * made once per process, as a device keeps one until it is rotated.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val currentToken = "fcm-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(currentToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
