package jp.co.calsazo.quataren_sample_kotlin

import android.widget.EditText
import biz.quataren.push.android.sdk.models.UserProperty
import biz.quataren.push.android.sdk.newSdk
import biz.quataren.push.android.sdk.store
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startBindsTheScreenToTheStoredStatusAndProperty() {
        newSdk()
        store.savePushStatus(false)
        store.saveUserProperties(listOf(UserProperty(value = "gold", parameterId = 0)))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertFalse(activity.findViewById<MaterialSwitch>(R.id.pushSwitch).isChecked)
        assertEquals("gold", activity.findViewById<EditText>(R.id.property1Text).text.toString())
    }
}
