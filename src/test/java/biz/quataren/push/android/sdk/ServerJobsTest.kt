/*
 * Robolectric tests of the SDK calls that go through the server: app key and device id setup,
 * registration, the push switch, user properties, notices, remote config, the update check and
 * version comparison. The app key picks the server's answer: APP_KEY succeeds, OLD_APP has no
 * newer version and NO_SUCH_APP fails. The server's record for each device is read back through
 * api.device to check what was sent.
 */
package biz.quataren.push.android.sdk

import android.app.Activity
import biz.quataren.push.android.sdk.forceupdate.ForceUpdateManager
import biz.quataren.push.android.sdk.forceupdate.UpdateData
import biz.quataren.push.android.sdk.http.createNetworkClient
import biz.quataren.push.android.sdk.models.AppStatus
import biz.quataren.push.android.sdk.models.NoticeList
import biz.quataren.push.android.sdk.utils.QuataRenPushUtils
import com.google.firebase.messaging.FirebaseMessaging
import jp.co.calsazo.quataren_sample_kotlin.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    @Test
    fun setUpKeepsTheKeyAndOneDeviceId() {
        val push = newSdk()
        push.setAppInfo(APP_KEY, true)
        val id = push.getDeviceID()
        assertEquals(APP_KEY, QuataRenPushUtils.getAppKey(app))
        // A random UUID in text form: 36 characters of hex digits and dashes.
        assertTrue(id.matches(Regex("[0-9a-f-]{36}")))
        // A new SDK instance reads the same id back from preferences.
        assertEquals(id, newSdk().getDeviceID())
    }

    @Test
    fun registerSendsTheTokenAndStoresWhatTheServerHolds() {
        val push = registered()
        val device = api.device(APP_KEY, push.getDeviceID())!!
        var token = ""
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        await { token.isNotEmpty() }
        // The token sent on registration is the one FCM hands out.
        assertEquals(token, device.deviceToken)
        assertEquals(MainActivity::class.java.name, QuataRenPushUtils.getPushCallbackClassName(app))

        device.pushStatus = false
        device.properties[4] = 9 to "silver"
        // Calling startPush again pulls the server's switch and properties into local state.
        push.startPush("sender", R_ICON, MainActivity::class.java, "Title", QuatarenPushOptionParams())
        await { !push.getPushReceiveStatus() }
        // Property slot 4 now holds the server's value, though the app never set it.
        assertEquals("silver", push.getUserProperty(4))
        assertEquals(AppStatus.OK, store.getAppStatus())
    }

    @Test
    fun setUpAndRegisterRejectEmptyValuesAndStoreNothing() {
        val push = newSdk()
        // Each empty value is rejected with IllegalArgumentException, and the asserts below show
        // that none of the three calls stored anything.
        assertThrows(IllegalArgumentException::class.java) { push.setAppInfo("") }
        assertThrows(IllegalArgumentException::class.java) {
            push.startPush("", R_ICON, R_ICON, MainActivity::class.java, "Title")
        }
        assertThrows(IllegalArgumentException::class.java) {
            push.startPush("sender", R_ICON, R_ICON, MainActivity::class.java, "")
        }
        assertNull(QuataRenPushUtils.getAppKey(app))
        assertNull(QuataRenPushUtils.getPushAppName(app))
        assertNull(QuataRenPushUtils.getPushCallbackClassName(app))
    }

    @Test
    fun pushSwitchChangesTheServerAndTellsTheListener() {
        val push = registered()
        val told = mutableListOf<String>()
        push.addChangePushStatusListener({ told.add("ok $it") })
        push.changePushReceiveStatus(false)
        await { told.isNotEmpty() }
        assertEquals(listOf("ok false"), told)
        assertFalse(push.getPushReceiveStatus())
        assertFalse(api.device(APP_KEY, push.getDeviceID())!!.pushStatus)

        // Asking for the status the switch already has reaches neither the server nor the
        // listener.
        push.changePushReceiveStatus(false)
        await { true }
        assertEquals(1, told.size)
    }

    @Test
    fun pushSwitchKeepsTheOldStatusWhenRefusedOrKilled() {
        val push = registered()
        val told = mutableListOf<String>()
        push.addChangePushStatusListener(object : ChangePushStatusListener {
            override fun changeStatusSucceeded(nowStatus: Boolean) { told += "ok $nowStatus" }
            override fun changeStatusFailed(nowStatus: Boolean) { told += "failed $nowStatus" }
        })
        // An unknown app key makes the server refuse the change.
        push.setAppInfo("NO_SUCH_APP")
        push.changePushReceiveStatus(false)
        await { told.size == 1 }
        push.setAppInfo(APP_KEY)
        // The KL status makes the change fail without the server's status changing.
        store.saveAppStatus(AppStatus.KL)
        push.changePushReceiveStatus(false)
        await { told.size == 2 }
        // Both failures report the unchanged status, true, and the switch stays on both locally
        // and on the server.
        assertEquals(listOf("failed true", "failed true"), told)
        assertTrue(push.getPushReceiveStatus())
        assertTrue(api.device(APP_KEY, push.getDeviceID())!!.pushStatus)
    }

    @Test
    fun userPropertiesSynchronizeWithServerIdsAndOnlyWhenChanged() {
        val push = registered()
        assertTrue(push.setUserProperty("red", 1))
        assertTrue(push.setUserProperty("blue", 2))
        // null clears slot 2 and still returns true.
        assertTrue(push.setUserProperty(null, 2))
        assertEquals("red", push.getUserProperty(1))
        assertNull(push.getUserProperty(2))
        push.synchronizeUserProperties()
        val device = api.device(APP_KEY, push.getDeviceID())!!
        await { device.properties[1]?.second == "red" }
        await { store.getUserProperties().single().id == device.properties[1]!!.first }
        // Only the non-empty slot is sent, and the local property takes the id the server gave it.
        assertEquals(setOf(1), device.properties.keys)

        device.properties.clear()
        push.synchronizeUserProperties()
        await { true }
        // Unchanged properties are not sent again, so the cleared server map stays empty.
        assertTrue(device.properties.isEmpty())
    }

    @Test
    fun syncAndRegisterWithoutAKeyOrTokenAreCanceledAndTheWorkerGoesOn() {
        val push = newSdk()
        push.synchronizeUserProperties()
        // Without an app key the sync and the registration are canceled, yet the token is still
        // saved locally.
        push.startPush("sender", R_ICON, R_ICON, MainActivity::class.java, "Title")
        await { store.getPushToken().isNotEmpty() }
        val results = mutableListOf<String>()
        push.setAppInfo(APP_KEY)
        push.getConfig({ results += it.getString("theme") }, { results += it })
        await { results.size == 1 }
        // The getConfig result shows the worker still runs after the canceled calls.
        assertEquals(listOf("dark"), results)
    }

    @Test
    fun noticesArePagedByLastKeyAndMarkedRead() {
        val push = registered()
        val pages = mutableListOf<NoticeList>()
        var read = ""
        // Marking notice 2 read succeeds with "OK" and shows up as readStatus true in the first
        // page.
        push.markNoticeAsRead(2, { read = it }, { read = "failed $it" })
        await { read.isNotEmpty() }
        assertEquals("OK", read)
        push.getNotices(null, { pages += it }, { })
        await { pages.size == 1 }
        // Each page's lastKey asks for the next page; the last page has a null lastKey.
        push.getNotices(pages[0].lastKey, { pages += it }, { })
        await { pages.size == 2 }
        assertEquals(listOf(1, 2), pages[0].data.map { it.messageId })
        assertEquals(listOf(false, true), pages[0].data.map { it.readStatus })
        assertEquals(push.getDeviceID(), pages[0].data[0].userUUID)
        assertEquals(listOf(3), pages[1].data.map { it.messageId })
        assertNull(pages[1].lastKey)
    }

    @Test
    fun configComesFromTheServerAndAnUnknownKeyFailsWithItsStatus() {
        val push = newSdk()
        val results = mutableListOf<String>()
        push.setAppInfo(APP_KEY)
        push.getConfig({ results += it.getString("theme") }, { results += it })
        await { results.size == 1 }
        push.setAppInfo("NO_SUCH_APP")
        push.getConfig({ results += it.toString() }, { results += it })
        await { results.size == 2 }
        // A failure passes the HTTP status in its message.
        assertEquals(listOf("dark", "Request failed with: 404"), results)
    }

    @Test
    fun updateCheckGivesNewerVersionsOnly() {
        val push = newSdk()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<Any?>()
        push.checkForUpdate(activity, false, onSuccess = { results.add(it) }, onFailure = { results.add(it) })
        await { results.size == 1 }
        push.setAppInfo(APP_KEY)
        push.checkForUpdate(activity, false, onSuccess = { results.add(it) }, onFailure = { results.add(it) })
        await { results.size == 2 }
        push.setAppInfo("OLD_APP")
        push.checkForUpdate(activity, false, onSuccess = { results.add(it) }, onFailure = { results.add(it) })
        await { results.size == 3 }
        // Without an app key the failure message asks for setAppInfo; APP_KEY yields an UpdateData
        // and OLD_APP yields null.
        assertEquals(
            listOf("appTrackingKey wasn't found. Set it again with `setAppInfo` method.",
                UpdateData("https://store.example/app", false), null),
            results
        )
    }

    @Test
    fun compareVersionsFollowsItsDocumentedCases() {
        val manager = ForceUpdateManager(createNetworkClient(), APP_KEY)
        // Parts compare as numbers, so 10 beats 9, and a version with fewer parts sorts lower even
        // when the extra part is 0.
        assertTrue(manager.compareVersions("1.2.10", "1.2.9") > 0)
        assertTrue(manager.compareVersions("1.2", "1.2.0") < 0)
        assertTrue(manager.compareVersions("1.9", "2.0") < 0)
        assertEquals(0, manager.compareVersions("1.2.3", "1.2.3"))
        assertEquals(0, manager.compareVersions("1.2-beta", "1.0"))
    }

    private companion object {
        /**
         * The sample app's launcher icon is used for every icon passed to startPush.
         */
        val R_ICON = jp.co.calsazo.quataren_sample_kotlin.R.mipmap.ic_launcher
    }
}
