/*
 * Robolectric tests that follow a push from the FCM message through QuatarenMessagingService, the
 * job that shows it, the notification and its tap intent, to tracking when the app is opened, plus
 * token rotation, the rich-push dialog and payload parsing. receive builds a fresh messaging
 * service for every message, and runShowJob then starts RichPushJobService itself with the extras
 * of the pending job, because the scheduler here only records jobs. Push ids differ per test, so
 * jobs and notifications can be found by id.
 */
package biz.quataren.push.android.sdk

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import biz.quataren.push.android.sdk.R as SdkR
import biz.quataren.push.android.sdk.richpush.QuatarenPushNotificationContent
import biz.quataren.push.android.sdk.richpush.RichPushDialogActivity
import biz.quataren.push.android.sdk.richpush.RichPushJobService
import biz.quataren.push.android.sdk.utils.QuataRenPushUtils
import biz.quataren.push.android.sdk.utils.getSharedPreferences
import com.google.firebase.messaging.RemoteMessage
import jp.co.calsazo.quataren_sample_kotlin.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {

    private val scheduler get() = app.getSystemService(JobScheduler::class.java)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.setupService(QuatarenMessagingService::class.java).onMessageReceived(RemoteMessage(bundleOf(*data)))

    /** Runs the job that the push scheduled, as JobScheduler would. */
    private fun runShowJob(pushId: Int): RichPushJobService {
        // The show job's id equals the push id; a missing job fails the test here.
        val job = scheduler.getPendingJob(pushId)!!
        return Robolectric.setupService(RichPushJobService::class.java).apply {
            // Only the job id and the pending job's extras are filled in; the other arguments are
            // null, zero or false.
            onStartJob(JobParameters(null, null, pushId, job.extras, null, null, 0, false, false, false, null, null, null))
        }
    }

    private fun content(vararg data: Pair<String, String>) =
        QuatarenPushNotificationData.from(RemoteMessage(bundleOf("quataren_push" to "1", *data)), null).content

    private fun openedWith(content: QuatarenPushNotificationContent): Activity =
        Robolectric.buildActivity(Activity::class.java, Intent().apply { addPushNotificationContent(content) }).setup().get()

    @Test
    fun pushIsShownAndItsTapOpensTheCallbackClassWithTheContent() {
        registered()
        receive("quataren_push" to "1", "c" to "7", "title" to "Hello", "message" to "World", "vibration" to "1")
        receive("quataren_push" to "1", "c" to "6", "message" to "Second")
        val job = runShowJob(7)
        // Showing push 6 after push 7 proves notifications are keyed by push id and do not replace
        // each other.
        runShowJob(6)
        assertEquals("Second", notifications.getNotification(6).extras.getString(Notification.EXTRA_TEXT))

        val notification = notifications.getNotification(7)
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(notification.getLargeIcon())
        assertTrue(shadowOf(job).isJobFinished)
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The job's content has no class name, so the tap falls back to the callback class that
        // registered stored.
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("World", tap.getPushNotificationContent()!!.message)
        // The arrival time was stored when the message was received, before any job ran.
        assertTrue(QuataRenPushUtils.getArrivedTimestampByPushTaskId(app, "7") > 0)
    }

    @Test
    fun mediaPushShowsItsDownloadedImage() {
        registered()
        receive("quataren_push" to "1", "c" to "8", "message" to "Look", "content_flg" to "1", "content_url" to imageUrl)
        runShowJob(8)
        // The image is downloaded on another thread, so the notification appears later.
        await { notifications.getNotification(8) != null }
        val notification = notifications.getNotification(8)
        // The payload has no title, so the title falls back to the saved app name.
        assertEquals("App title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))
    }

    @Test
    fun silentBackgroundAndForeignPushesShowNothingAndBackgroundStartsTheAppService() {
        val push = registered()
        push.setJobService("jp.co.calsazo.quataren_sample_kotlin.PushJobService")
        receive("quataren_push" to "1", "c" to "9", "quataren_sn" to "1")
        receive("c" to "10", "title" to "not ours")
        // A silent push that is not a background push schedules nothing, and a message without
        // quataren_push is ignored entirely.
        assertTrue(scheduler.allPendingJobs.isEmpty())

        receive("quataren_push" to "1", "c" to "11", "title" to "Sync", "quataren_bn" to "1", "quataren_sn" to "1")
        val job = scheduler.allPendingJobs.single()
        // Only the app's job is scheduled, under the complement of the push id: 11.inv() is -12.
        assertEquals(11.inv(), job.id)
        assertEquals("jp.co.calsazo.quataren_sample_kotlin.PushJobService", job.service.className)
        // The job extras carry the push content, here its title.
        assertEquals("Sync", job.extras.getString("title"))
        assertTrue(notifications.allNotifications.isEmpty())
        receive("quataren_push" to "1", "c" to "16", "quataren_bn" to "1")
        // A background push that is not silent adds two jobs, the app's at -17 and the show job at
        // 16, for three in all.
        assertEquals(3, scheduler.allPendingJobs.size)
    }

    @Test
    fun newTokenIsStoredEncryptedAndSentToTheServer() {
        val push = registered()
        val prefs = getSharedPreferences(app)
        val stored = prefs.getString("push_token", null)
        store.savePushToken(store.getPushToken())
        // Saving the same token again changes the stored text, so what is kept under push_token is
        // not the token as given.
        assertFalse(stored == prefs.getString("push_token", null))
        Robolectric.setupService(QuatarenMessagingService::class.java).onNewToken("rotated-token")
        assertEquals("rotated-token", store.getPushToken())
        // onNewToken both stores the new token and sends it to the server for this device.
        assertEquals("rotated-token", api.device(APP_KEY, push.getDeviceID())!!.deviceToken)
    }

    @Test
    fun openingFromAPushReportsItOnceWithItsArrivalTime() {
        val push = registered()
        // The extra key x is carried along and must reach the bundle the app reads.
        receive("quataren_push" to "1", "c" to "12", "title" to "Hi", "message" to "There", "x" to "extra")
        runShowJob(12)
        val tap = shadowOf(notifications.getNotification(12).contentIntent).savedIntent
        // Launching with the tap's saved intent acts like the user opening the notification.
        val activity = Robolectric.buildActivity(Activity::class.java, tap).setup().get()

        assertTrue(push.checkIfStartByQuataRenPush(activity))
        val bundle = push.getBundleFromQuataRenPush(activity)!!
        assertEquals(listOf("Hi", "There", "extra"), listOf("title", "message", "x").map { bundle.getString(it) })
        push.trackPushWithActivity(activity)
        val device = api.device(APP_KEY, push.getDeviceID())!!
        await { device.callbacks.isNotEmpty() }
        val arrived = QuataRenPushUtils.getArrivedTimestampByPushTaskId(app, "12")
        // The report maps the push id to its arrival time formatted in UTC.
        assertEquals(mapOf("12" to QuataRenPushUtils.formatMillisToUtcDateTime(arrived)), device.callbacks)

        device.callbacks.clear()
        push.trackPushWithActivity(activity)
        await { true }
        // Tracking the same activity again reports nothing, so each push is reported once.
        assertTrue(device.callbacks.isEmpty())
        // An activity started without push content does not count as opened from a push.
        assertFalse(push.checkIfStartByQuataRenPush(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    @Test
    fun openingAWebPushShowsTheDialogAndAUrlPushTheBrowser() {
        val push = registered()
        val web = openedWith(content("c" to "13", "content_flg" to "2", "content_url" to "https://example.com/rich"))
        push.trackPushWithActivity(web)
        // content_flg "2" with a content URL starts RichPushDialogActivity.
        assertEquals(RichPushDialogActivity::class.java.name, shadowOf(web).nextStartedActivity.component!!.className)

        val url = openedWith(content("c" to "14", "url" to "https://example.com/page"))
        push.trackPushWithActivity(url)
        val browser = shadowOf(url).nextStartedActivity
        // A plain url field opens the page with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/page", browser.dataString)
    }

    @Test
    fun richPushDialogShowsThePageAndItsButtonsWork() {
        registered()
        val content = content("c" to "15", "content_flg" to "2", "content_url" to "https://example.com/rich")
        // A notification under id 15 exists so that the show button's cancel can be observed.
        app.getSystemService(NotificationManager::class.java).notify(15, Notification())
        val dialog = Robolectric.buildActivity(RichPushDialogActivity::class.java,
            RichPushDialogActivity.getIntent(app, content)).setup().get()

        // The content has no title, so the dialog title is the saved app name.
        assertEquals("App title", dialog.findViewById<TextView>(SdkR.id.biz_quataren_push_android_sdk_rich_push_dialog_title).text.toString())
        val webView = dialog.findViewById<WebView>(SdkR.id.biz_quataren_push_android_sdk_rich_push_dialog_webview)
        assertEquals("https://example.com/rich", shadowOf(webView).lastLoadedUrl)
        dialog.findViewById<Button>(SdkR.id.biz_quataren_push_android_sdk_rich_push_dialog_show_button).performClick()
        assertNull(notifications.getNotification(15))
        assertEquals("https://example.com/rich", shadowOf(dialog).nextStartedActivity.dataString)
        // The show button cancels the push's notification, opens the page and finishes the dialog.
        assertTrue(dialog.isFinishing)

        val titled = Robolectric.buildActivity(RichPushDialogActivity::class.java,
            RichPushDialogActivity.getIntent(app, content.copy(title = "Sale"))).setup().get()
        assertEquals("Sale", titled.findViewById<TextView>(SdkR.id.biz_quataren_push_android_sdk_rich_push_dialog_title).text.toString())
        titled.findViewById<Button>(SdkR.id.biz_quataren_push_android_sdk_rich_push_dialog_dismiss_button).performClick()
        assertTrue(titled.isFinishing)
        assertNull(shadowOf(titled).nextStartedActivity)
    }

    @Test
    fun payloadFlagsAndPushIdAreReadStrictlyAndSurviveAJobBundle() {
        val data = QuatarenPushNotificationData.from(
            RemoteMessage(bundleOf("quataren_push" to "1", "c" to "12a", "quataren_bn" to "true", "quataren_sn" to "1")), "Cls")
        assertTrue(data.isFromQuataren && data.isSilenceNotification)
        assertFalse(data.isBackgroundNotification || data.content.hasPushID())
        // An unreadable push id becomes -1, and hasPushID is false.
        assertEquals(-1, data.content.pushID)
        assertFalse(QuatarenPushNotificationData.from(RemoteMessage(bundleOf("quataren_push" to "true")), null).isFromQuataren)

        val content = content("c" to "21", "title" to "T", "message" to "M", "vibration" to "1", "content_flg" to "1",
            "content_url" to "u", "url" to "l", "x" to "X", "y" to "Y", "z" to "Z", "w" to "W", "cs" to "C")
        // Every field survives the round trip through the job's PersistableBundle, checked by
        // data-class equality.
        assertEquals(content, content.toPersistableBundle().toPushNotificationContent())
    }
}
