package biz.quataren.push.android.sdk

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import biz.quataren.push.android.sdk.http.createNetworkClient
import biz.quataren.push.android.sdk.http.onFailure
import biz.quataren.push.android.sdk.richpush.QuatarenPushNotificationContent
import biz.quataren.push.android.sdk.richpush.RichPushIntentService
import biz.quataren.push.android.sdk.richpush.RichPushJobService
import biz.quataren.push.android.sdk.utils.Logger
import biz.quataren.push.android.sdk.utils.QuataRenPushUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the FCM messages and tokens of the app. A QuataRen push has its arrival time stored,
 * starts the app's own service when it is a background push, and is shown unless it is silent.
 */
internal class QuatarenMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = QuatarenPushNotificationData.from(message, QuataRenPushUtils.getPushCallbackClassName(this))
        if (!data.isFromQuataren) return
        val content = data.content
        QuataRenPushUtils.saveArrivedTimestampByPushTaskId(this, content.pushID.toString(), System.currentTimeMillis())
        val requiresJobService = QuataRenPush.init(applicationContext).requiresJobService()
        if (data.isBackgroundNotification) startAppService(content, requiresJobService)
        if (data.isSilenceNotification) return
        if (requiresJobService) {
            RichPushJobService.start(this, content)
        } else {
            RichPushIntentService.start(this, content, this)
        }
    }

    /**
     * The service that the app named with setJobService or setService. The job id is the complement
     * of the push id, so it never equals the push id that the job showing the push uses.
     */
    private fun startAppService(content: QuatarenPushNotificationContent, requiresJobService: Boolean) {
        if (requiresJobService) {
            val name = QuataRenPushUtils.getPushCallbackJobServiceName(this) ?: return
            getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(content.pushID.inv(), ComponentName(this, name))
                    .setOverrideDeadline(0)
                    .setExtras(content.toPersistableBundle())
                    .build()
            )
        } else {
            val name = QuataRenPushUtils.getPushCallbackServiceName(this) ?: return
            startService(Intent().setClassName(this, name).apply { addPushNotificationContent(content) })
        }
    }

    /**
     * FCM calls this off the main thread, so the token is sent to the server right here.
     */
    override fun onNewToken(token: String) {
        QuatarenDataStore.getInstance(applicationContext).savePushToken(token)
        val appKey = QuataRenPushUtils.getAppKey(this) ?: return
        createNetworkClient().updateDeviceToken(appKey, QuataRenPushUtils.getDeviceUUID(this), token)
            .onFailure { Logger.warn("Failed to send the new device token", it) }
    }
}
