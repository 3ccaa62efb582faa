/*
 * Robolectric tests of the SDK features an app calls directly: the update dialog, one-time
 * reactivation, the notification channel and permission request, shutting down the worker thread,
 * the store review flow, the rich-push image helpers and the response helper functions. Work that
 * finishes on another thread is waited for with await before asserting, and each test starts its
 * SDK with newSdk.
 */
package biz.quataren.push.android.sdk

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.graphics.Bitmap
import android.view.View
import biz.quataren.push.android.sdk.http.ApiFailureException
import biz.quataren.push.android.sdk.http.QuatarenApiResponse
import biz.quataren.push.android.sdk.http.on
import biz.quataren.push.android.sdk.http.onFailure
import biz.quataren.push.android.sdk.http.onSuccess
import biz.quataren.push.android.sdk.models.AppStatus
import biz.quataren.push.android.sdk.storereview.StoreReview
import biz.quataren.push.android.sdk.utils.RichPushHelper
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.testing.FakeReviewManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource.toDataSource
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class AppFacingJobsTest {

    /**
     * A new activity per call, so started activities and permission requests recorded on one never
     * carry over into the next check.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun updateDialogOptionalClosesAndMandatoryStaysWhileOpeningTheStore() {
        val push = newSdk()
        val activity = activity()
        val events = mutableListOf<String>()
        fun check(appKey: String) {
            push.setAppInfo(appKey)
            // The dismiss and store callbacks record their order in events; the last two callbacks
            // are ignored.
            push.checkForUpdate(activity, true, { events += "dismiss" }, { events += "store" }, { }, { })
        }
        check("OPTIONAL_APP")
        // The dialog appears only after the server answers, so the test waits for it.
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val optional = ShadowAlertDialog.getLatestAlertDialog()
        optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        await { !optional.isShowing }
        assertEquals(listOf("dismiss"), events)

        check(APP_KEY)
        // Identity check: the latest dialog stays the optional one until the second dialog is
        // shown.
        await { ShadowAlertDialog.getLatestAlertDialog() !== optional }
        val mandatory = ShadowAlertDialog.getLatestAlertDialog()
        // A mandatory update cannot be cancelled and hides its negative button, so the user can
        // only go to the store.
        assertFalse(shadowOf(mandatory).isCancelable)
        assertEquals(View.GONE, mandatory.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        mandatory.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Opening the store leaves the mandatory dialog showing, and the store callback fires
        // once, after the earlier dismiss.
        assertTrue(mandatory.isShowing)
        assertEquals("https://store.example/app", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("dismiss", "store"), events)
    }

    @Test
    fun reactivateOnceStoresEachKeyOnceAndResetsTheStatus() {
        val push = newSdk()
        // null stands for the overload without a name, which stores the key with an empty suffix.
        for (name in listOf(null, "spring")) {
            store.saveAppStatus(AppStatus.KL)
            if (name == null) push.reactivateOnce() else push.reactivateOnce(name)
            // For "spring" the stored key is "reactivation_key_name_spring".
            assertEquals("reactivation_key_name_" + (name ?: ""), store.getReactivationKeyName())
            assertEquals(AppStatus.OK, store.getAppStatus())
            store.saveAppStatus(AppStatus.KL)
            if (name == null) push.reactivateOnce() else push.reactivateOnce(name)
            // The same key a second time leaves the KL status untouched, so each key resets the
            // status only once.
            assertEquals(AppStatus.KL, store.getAppStatus())
        }
    }

    @Test
    fun notificationChannelAndPermissionAreSetUp() {
        val push = newSdk()
        push.setNotificationChannel("News", "Daily news")
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("quataren_default_notification_channel")
        assertEquals(listOf("News", "Daily news"), listOf(channel.name, channel.description))

        val asked = activity()
        push.requestNotificationPermission(asked)
        assertEquals("android.permission.POST_NOTIFICATIONS",
            shadowOf(asked).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val granted = activity()
        push.requestNotificationPermission(granted)
        // With the permission granted the request is skipped, so the second activity records none.
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun onDestroyStopsTheWorkerThread() {
        // Counts live threads by name; other SDK instances in the same process may add to the
        // count, so the test compares against its own before value.
        fun workers() = Thread.getAllStackTraces().keys.count { it.name == "QuatarenHandlerThread" && it.isAlive }
        val push = newSdk()
        var config: JSONObject? = null
        push.setAppInfo(APP_KEY)
        // A getConfig round trip makes sure this SDK's worker thread is running before the count
        // is taken.
        push.getConfig({ config = it }, { })
        await { config != null }
        val before = workers()
        push.onDestroy()
        val end = System.currentTimeMillis() + 5000
        // The thread ends asynchronously, so the count is polled every 20 ms for up to 5000 ms.
        while (workers() == before && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(before - 1, workers())
    }

    @Test
    fun storeReviewLaunchesTheReviewFlow() {
        val fake = FakeReviewManager(app)
        var launched: ReviewInfo? = null
        // Delegates to FakeReviewManager and records the ReviewInfo that StoreReview passes to
        // launchReviewFlow.
        val manager = object : ReviewManager by fake {
            override fun launchReviewFlow(activity: Activity, info: ReviewInfo) =
                fake.launchReviewFlow(activity, info).also { launched = info }
        }
        StoreReview(manager).request(activity())
        await { launched != null }
    }

    @Test
    fun richPushImagesAreDownloadedOrNull() {
        // Synchronized because the callbacks run on download threads, not the test thread.
        val images = Collections.synchronizedList(mutableListOf<Bitmap?>())
        RichPushHelper.downloadImage(imageUrl) { images += it }
        await { images.size == 1 }
        // Nothing answers at this port, so the download fails and the callback gets null instead
        // of an error.
        RichPushHelper.downloadImage("http://127.0.0.1:1/missing.png") { images += it }
        await { images.size == 2 }
        assertNotNull(images[0])
        assertNull(images[1])

        val frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The shadow retriever returns this frame for the URL, so the thumbnail must have the same
        // pixels.
        ShadowMediaMetadataRetriever.addFrame("https://example.com/v.mp4", emptyMap(), 0, frame)
        RichPushHelper.getVideoThumbnail("https://example.com/v.mp4") { images += it }
        await { images.size == 3 }
        assertTrue(frame.sameAs(images[2]))
        // Setting the data source to this URL throws, and getVideoThumbnail turns that into a null
        // result.
        ShadowMediaMetadataRetriever.addException(toDataSource("https://example.com/bad.mp4", emptyMap()), IllegalArgumentException())
        RichPushHelper.getVideoThumbnail("https://example.com/bad.mp4") { images += it }
        await { images.size == 4 }
        assertNull(images[3])
    }

    @Test
    fun responseHelpersRunOnlyTheMatchingBlock() {
        val seen = mutableListOf<String>()
        val success = QuatarenApiResponse.Success(JSONObject().put("a", 1))
        val failure = QuatarenApiResponse.Failure(ApiFailureException("boom"))
        success.on(success = { seen += "s" + it.getInt("a") }, failure = { seen += "f" })
        failure.on(success = { seen += "s" }, failure = { seen += "f " + it.message })
        // onFailure and onSuccess return their receiver, so calls chain and only the block
        // matching the subtype runs.
        assertSame(success, success.onFailure { seen += "never" }.onSuccess { seen += "chained" })
        assertSame(failure, failure.onSuccess { seen += "never" }.onFailure { seen += "chained" })
        assertEquals(listOf("s1", "f boom", "chained", "chained"), seen)
    }
}
