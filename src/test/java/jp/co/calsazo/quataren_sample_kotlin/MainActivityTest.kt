package jp.co.calsazo.quataren_sample_kotlin

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import biz.quataren.push.android.sdk.APP_KEY
import biz.quataren.push.android.sdk.QuataRenPush
import biz.quataren.push.android.sdk.QuatarenPushNotificationData
import biz.quataren.push.android.sdk.addPushNotificationContent
import biz.quataren.push.android.sdk.api
import biz.quataren.push.android.sdk.app
import biz.quataren.push.android.sdk.await
import biz.quataren.push.android.sdk.constants.SharedPreferenceKeys
import biz.quataren.push.android.sdk.models.UserProperty
import biz.quataren.push.android.sdk.newSdk
import biz.quataren.push.android.sdk.store
import biz.quataren.push.android.sdk.utils.getSharedPreferences
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var push: QuataRenPush

    @Before
    fun newPush() {
        push = newSdk()
    }

    /**
     * The second await idles every looper once more and returns, so work posted after registration
     * has run before the test looks at the views.
     */
    private fun started(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        await { api.device(APP_KEY, push.getDeviceID()) != null }
        await { true }
        return activity
    }

    @Test
    fun startRegistersAndBindsTheScreenToTheStoredStatusAndProperty() {
        // The seeded values must differ from the server's defaults (push on, no properties) to
        // show that the screen reads them.
        store.savePushStatus(false)
        store.saveUserProperties(listOf(UserProperty(value = "gold", parameterId = 0)))
        val activity = started()

        assertFalse(activity.findViewById<MaterialSwitch>(R.id.pushSwitch).isChecked)
        assertEquals("gold", activity.findViewById<EditText>(R.id.property1Text).text.toString())
        assertEquals("android.permission.POST_NOTIFICATIONS",
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun startFromAPushShowsItsMessage() {
        // The message text built here is what the dialog must show as its title.
        val content = QuatarenPushNotificationData.from(
            RemoteMessage(bundleOf("quataren_push" to "1", "c" to "3", "message" to "Sale today")), null).content
        started(Intent().apply { addPushNotificationContent(content) })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Sale today", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
    }

    @Test
    fun pushSwitchChangesTheServerAndToastsTheResult() {
        val pushSwitch = started().findViewById<MaterialSwitch>(R.id.pushSwitch)
        pushSwitch.performClick()
        await { ShadowToast.getTextOfLatestToast() != null }
        // The server starts each device with push on, so one click turns it off.
        assertEquals("succeeded to change to off", ShadowToast.getTextOfLatestToast())
        assertFalse(api.device(APP_KEY, push.getDeviceID())!!.pushStatus)

        // The server answers 404 for a device UUID it has never registered, so this second change
        // fails.
        getSharedPreferences(app).edit().putString(SharedPreferenceKeys.DEVICE_ID, "unknown-device").commit()
        pushSwitch.performClick()
        // The first toast already makes the latest text non-null, so the wait counts toasts
        // instead.
        await { ShadowToast.shownToastCount() == 2 }
        assertEquals("failed to change to off", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun propertyButtonSendsPropertyZero() {
        val activity = started()
        activity.findViewById<EditText>(R.id.property1Text).setText("platinum")
        activity.findViewById<Button>(R.id.property1Button).performClick()
        // Key 0 of properties is client_application_parameter_id 0, and second is the value the
        // server kept.
        await { api.device(APP_KEY, push.getDeviceID())!!.properties[0]?.second == "platinum" }
    }

    @Test
    fun websiteButtonOpensTheHomePageInChrome() {
        val activity = started()
        activity.findViewById<Button>(R.id.openWebsiteButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://home.example/site/", intent.dataString)
        assertEquals("com.android.chrome", intent.`package`)
    }
}
