/*
 * Runs RichPushProcess for a notification on the IntentService worker thread. start packs the
 * content into an Intent and launches the service through the given ContextWrapper. onHandleIntent
 * unpacks the content and passes it, with this service, to a new process.
 */
package biz.quataren.push.android.sdk.richpush

import android.app.IntentService
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

import biz.quataren.push.android.sdk.addPushNotificationContent
import biz.quataren.push.android.sdk.getPushNotificationContent

internal class RichPushIntentService(name: String = "RichPushIntentService") : IntentService(name) {

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        // Does nothing when the Intent carries no notification content.
        intent!!.getPushNotificationContent()?.let { notificationContent ->
            RichPushProcess(applicationContext, notificationContent, this)
                .start()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        fun start(context: Context, notificationContent: QuatarenPushNotificationContent, contextWrapper: ContextWrapper) {
            Intent(context, RichPushIntentService::class.java)
                .apply { addPushNotificationContent(notificationContent) }
                .run {
                    contextWrapper.startService(this)
                }
        }
    }
}
