package biz.quataren.push.android.sdk.richpush

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import biz.quataren.push.android.sdk.addPushNotificationContent
import biz.quataren.push.android.sdk.constants.QuataRenPushSettings
import biz.quataren.push.android.sdk.utils.QuataRenPushUtils
import biz.quataren.push.android.sdk.utils.RichPushHelper
import biz.quataren.push.android.sdk.utils.getNotificationManager

/**
 * Shows the notification of one push as startPush configured it, then stops the service that runs
 * it. The notification id is the push id, so the dialog can cancel it.
 */
internal open class RichPushProcess(
    private val context: Context,
    private val content: QuatarenPushNotificationContent,
    protected val service: Service,
) {

    /**
     * A media push shows its image, downloaded on another thread first; the service stops after
     * the notification is shown.
     */
    fun start() {
        val imageUrl = content.contentURL
        if (content.isMediaPush() && imageUrl != null) {
            RichPushHelper.downloadImage(imageUrl) { showAndStop(it) }
        } else {
            showAndStop(null)
        }
    }

    open fun stopSelf() {
        service.stopSelf()
    }

    private fun showAndStop(image: Bitmap?) {
        context.getNotificationManager().notify(content.pushID, buildNotification(image))
        stopSelf()
    }

    private fun buildNotification(image: Bitmap?) = NotificationCompat.Builder(context, QuataRenPushSettings.DEFAULT_NOTIFICATION_CHANNEL_ID).apply {
        setContentTitle(if (content.hasTitle()) content.title else QuataRenPushUtils.getPushAppName(context))
        setContentText(content.message)
        setSmallIcon(QuataRenPushUtils.getStatusBarIconID(context))
        setAutoCancel(true)
        setPriority(NotificationCompat.PRIORITY_HIGH)
        if (QuataRenPushUtils.isLargeIconEnabled(context)) {
            setLargeIcon(BitmapFactory.decodeResource(context.resources, QuataRenPushUtils.getPushIcon(context)))
        }
        if (QuataRenPushUtils.isIconColorEnabled(context)) {
            setColor(QuataRenPushUtils.getPushIconColor(context))
        }
        if (content.isVibrationOn) {
            setVibrate(QuataRenPushSettings.DEFAULT_NOTIFICATION_CHANNEL_VIBRATION_PATTERN)
        }
        if (image != null) {
            setStyle(NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(content.message))
        }
        tapIntent()?.let { setContentIntent(it) }
    }.build()

    /**
     * Opens the callback class with the content. A job's extras carry no class name, so the one
     * that startPush stored is used then.
     */
    private fun tapIntent(): PendingIntent? {
        val className = content.className ?: QuataRenPushUtils.getPushCallbackClassName(context) ?: return null
        val intent = Intent().setClassName(context, className).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            addPushNotificationContent(content)
        }
        return PendingIntent.getActivity(
            context, content.pushID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
