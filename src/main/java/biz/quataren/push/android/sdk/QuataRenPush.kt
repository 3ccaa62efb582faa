/*
 * Defines the push SDK's public surface (push start-up, receive status, user properties, notices,
 * remote config, review and permission prompts, reactivation keys, notification channel, app info
 * and update checks) and hands out one shared implementation through init. init builds a
 * QuataRenPushImpl from the QuatarenDataStore singleton, a newly created network client and the
 * supplied context, then caches it, so every later init call returns that same object. Some
 * operations come in both a lambda form and a listener or Callback form. Default arguments let
 * callers leave out lastKey or the dismiss and navigation handlers.
 */
package biz.quataren.push.android.sdk

import android.app.Activity
import android.content.Context
import android.os.Bundle
import biz.quataren.push.android.sdk.forceupdate.UpdateData
import biz.quataren.push.android.sdk.forceupdate.UpdateDialogActionListener
import biz.quataren.push.android.sdk.http.createNetworkClient
import biz.quataren.push.android.sdk.models.LastKey
import biz.quataren.push.android.sdk.models.NoticeList
import org.json.JSONObject

interface QuataRenPush {

    fun checkIfStartByQuataRenPush(activity: Activity): Boolean

    fun trackPushWithActivity(activity: Activity)

    fun setService(serviceName: String)

    fun requiresJobService(): Boolean

    fun setJobService(serviceName: String)

    fun getUserProperty(parameterId: Int): String?

    fun setUserProperty(propertyValue: String?, parameterId: Int): Boolean

    @Throws(IllegalStateException::class)
    fun synchronizeUserProperties()

    fun getDeviceID(): String

    @Throws(IllegalArgumentException::class)
    fun startPush(
        senderID: String,
        pushIconID: Int,
        statusbarIconID: Int,
        classToCallBack: Class<*>,
        title: String
    )

    /**
     * Adds a nullable optionalParams argument to the five-argument signature.
     */
    @Throws(IllegalArgumentException::class)
    fun startPush(
        senderID: String,
        pushIconID: Int,
        statusbarIconID: Int,
        classToCallBack: Class<*>,
        title: String,
        optionalParams: QuatarenPushOptionParams?
    )

    /**
     * This overload takes no pushIconID and requires a non-null option object.
     */
    @Throws(IllegalArgumentException::class)
    fun startPush(
        senderID: String,
        statusbarIconID: Int,
        classToCallBack: Class<*>,
        title: String,
        quatarenPushOptionParams: QuatarenPushOptionParams
    )

    fun changePushReceiveStatus(onOff: Boolean)

    fun getPushReceiveStatus(): Boolean

    fun markNoticeAsRead(messageId: Int, onSuccess: Callback<String>, onFailure: Callback<String>)

    fun getNotices(
        lastKey: LastKey? = null,
        onSuccess: Callback<NoticeList>,
        onFailure: Callback<String>
    )

    fun getConfig(
        onSuccess: Callback<JSONObject>,
        onFailure: Callback<String>
    )

    fun requestAppReview(activity: Activity)

    fun requestNotificationPermission(activity: Activity)

    fun reactivateOnce(keyName: String)

    fun reactivateOnce()

    fun setNotificationChannel(name: String?, description: String?)

    @Throws(IllegalArgumentException::class)
    fun setAppInfo(appKey: String)

    @Throws(IllegalArgumentException::class)
    fun setAppInfo(appKey: String, debuggable: Boolean)

    fun getBundleFromQuataRenPush(activity: Activity): Bundle?

    fun addChangePushStatusListener(listener: ChangePushStatusListener)

    fun addChangePushStatusListener(
        onSuccess: (Boolean) -> Any?,
        onFailure: (Boolean) -> Any? = { },
    )

    fun checkForUpdate(
        activity: Activity,
        useSDKDialog: Boolean,
        onDismiss: () -> Unit = { },
        onNavigationToStore: () -> Unit = { },
        onSuccess: (UpdateData?) -> Any?,
        onFailure: (errorMessage: String) -> Any?,
    )

    fun checkForUpdate(
        activity: Activity,
        useSDKDialog: Boolean,
        actionListener: UpdateDialogActionListener?,
        onSuccess: Callback<UpdateData?>,
        onFailure: Callback<String>
    )

    fun onDestroy()

    companion object {
        // Volatile so that a thread reading INSTANCE outside the lock sees a fully published
        // instance once another thread has stored it.
        @Volatile
        private var INSTANCE: QuataRenPush? = null

        @JvmStatic
        fun init(context: Context): QuataRenPush {
            // Fast path: an existing instance is returned without taking the lock.
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock so that two threads that both saw null create only
                // one implementation. The context from whichever call wins is the one kept, and
                // later contexts are ignored.
                INSTANCE ?: QuataRenPushImpl(
                    QuatarenDataStore.getInstance(context),
                    createNetworkClient(),
                    context
                ).also { INSTANCE = it }
            }
        }
    }
}
