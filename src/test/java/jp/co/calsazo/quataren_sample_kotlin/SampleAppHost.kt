package jp.co.calsazo.quataren_sample_kotlin

import android.widget.EditText
import biz.quataren.push.android.sdk.APP_KEY
import biz.quataren.push.android.sdk.QuataRenPush
import biz.quataren.push.android.sdk.api
import biz.quataren.push.android.sdk.await
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the sample app in its host, as a phone would: `mvn -B test -Dtest=SampleAppHost`. The
 * stand-in API server runs and the SDK is pointed at it before MainActivity starts.
 */
@RunWith(RobolectricTestRunner::class)
class SampleAppHost {

    @Test
    fun start() {
        println("QuataRen API stand-in: ${api.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val push = QuataRenPush.init(activity)
        await { api.device(APP_KEY, push.getDeviceID()) != null }
        println("MainActivity started; device ${push.getDeviceID()} registered for $APP_KEY")
        println("push switch: ${activity.findViewById<MaterialSwitch>(R.id.pushSwitch).isChecked}")
        println("property 0: '${activity.findViewById<EditText>(R.id.property1Text).text}'")
    }
}
