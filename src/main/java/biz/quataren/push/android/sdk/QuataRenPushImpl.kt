/*
 * Implements the push SDK's public operations. It saves app and notification settings, gets the
 * Firebase token and registers the device with the server, and keeps user properties and the push
 * on/off flag in sync. It also reports push opens and serves update checks, notices and remote
 * config. Network work is posted to one background handler thread, so those tasks run one at a
 * time in posting order, and most listener and callback results are posted back to the main
 * thread. State is shared through dataStore and QuataRenPushUtils storage. Server calls need an
 * app key, normally set with setAppInfo before startPush starts the token-then-register chain.
 */
package biz.quataren.push.android.sdk

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import biz.quataren.push.android.sdk.constants.QuataRenPushSettings
import biz.quataren.push.android.sdk.forceupdate.ForceUpdateManager
import biz.quataren.push.android.sdk.forceupdate.UpdateData
import biz.quataren.push.android.sdk.forceupdate.UpdateDialogActionListener
import biz.quataren.push.android.sdk.forceupdate.showForceUpdateDialog
import biz.quataren.push.android.sdk.http.QuatarenApiResponse
import biz.quataren.push.android.sdk.http.QuatarenClient
import biz.quataren.push.android.sdk.models.AppStatus
import biz.quataren.push.android.sdk.models.GetNoticeResponse
import biz.quataren.push.android.sdk.models.LastKey
import biz.quataren.push.android.sdk.models.NoticeList
import biz.quataren.push.android.sdk.models.UserProperty
import biz.quataren.push.android.sdk.richpush.QuatarenPushNotificationContent
import biz.quataren.push.android.sdk.richpush.RichPushDialogActivity
import biz.quataren.push.android.sdk.serialization.UserPropertySerializer
import biz.quataren.push.android.sdk.storereview.StoreReview
import biz.quataren.push.android.sdk.utils.browserIntent
import biz.quataren.push.android.sdk.utils.getNotificationManager
import biz.quataren.push.android.sdk.utils.isOreoOrAbove
import biz.quataren.push.android.sdk.utils.QuataRenPushUtils
import biz.quataren.push.android.sdk.utils.Logger
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONException
import org.json.JSONObject

/**
 * Every server call goes through quatarenClient. The push token, app status, push status and the
 * user property list with its snapshot are read from and written to dataStore, so those values
 * outlive this instance.
 */
internal class QuataRenPushImpl(
    private val dataStore: QuatarenDataStore,
    private val quatarenClient: QuatarenClient,
    context: Context,
) : QuataRenPush {
    /**
     * When the context's class name matches the test class, the given context is kept as is.
     * Otherwise the application context is held, so this long-lived object does not keep a passed
     * Activity alive.
     */
    private val appContext: Context =
        if (context::class.java.name == "android.test.RenamingDelegatingContext") {
            context
        } else {
            context.applicationContext
        }
    /**
     * The in-memory key from setAppInfo wins. Without it the stored key is read on each access, so
     * a key saved earlier still works in a new instance.
     */
    private val appKey: String? get() = appKeyOverride ?: QuataRenPushUtils.getAppKey(appContext)
    private var appKeyOverride: String? = null
    /**
     * Only one listener is held. Each addChangePushStatusListener call replaces the previous one,
     * and while it is null, results are dropped.
     */
    private var changeStatusListener: ChangePushStatusListener? = null

    /**
     * Created and started on first use, with background priority.
     */
    private val quataRenHandlerThread: HandlerThread by lazy {
        HandlerThread("QuatarenHandlerThread", Process.THREAD_PRIORITY_BACKGROUND).apply { start() }
    }
    /**
     * All posted tasks share this one looper, so registration, property sync, status changes,
     * feedback and API requests never overlap and run in posting order.
     */
    private val quataRenHandler: Handler by lazy {
        Handler(quataRenHandlerThread.looper)
    }
    /**
     * Hands listener and callback results back to the main thread after the background work.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * After quitSafely, anything posted to quataRenHandler is not run, and the lazy thread is
     * never created again.
     */
    override fun onDestroy() {
        // If nothing had used the thread yet, reading the lazy property here creates and starts it
        // only to quit it. Tasks already queued and due still run before the looper stops.
        quataRenHandlerThread.quitSafely()
    }

    override fun setAppInfo(appKey: String, debuggable: Boolean) {
        setAppInfoImpl(appKey, debuggable)
    }
    override fun setAppInfo(appKey: String) {
        setAppInfoImpl(appKey)
    }
    /**
     * Throws before anything changes when the key is empty, so a bad call keeps the previous key.
     * The key is held in memory and also saved. Logger.allowLogOutput is shared, so debuggable
     * switches logging for the whole SDK, and the one-argument overload turns logging off.
     */
    private fun setAppInfoImpl(appKey: String, debuggable: Boolean = false) {
        if (appKey.isEmpty()) throw IllegalArgumentException("A valid app App Key is required!")
        appKeyOverride = appKey
        QuataRenPushUtils.saveAppKey(appContext, appKey)
        Logger.allowLogOutput = debuggable
    }

    /**
     * Only stores the class name for later lookup; nothing is started here.
     */
    override fun setService(serviceName: String) {
        QuataRenPushUtils.savePushCallbackServiceName(appContext, serviceName)
    }

    /**
     * Stores the job service name the same way as setService, in its own setting.
     */
    override fun setJobService(serviceName: String) {
        QuataRenPushUtils.savePushCallbackJobServiceName(appContext, serviceName)
    }

    override fun setNotificationChannel(name: String?, description: String?) {
        // Below the Oreo check, notification channels do not exist, so this returns without
        // effect.
        if (!isOreoOrAbove()) return
        // The channel id is fixed, so calling again targets the same channel rather than adding a
        // second one. The channel uses high importance and the SDK's fixed vibration pattern.
        val channelId = QuataRenPushSettings.DEFAULT_NOTIFICATION_CHANNEL_ID
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, name, importance).apply {
            this.description = description
            enableVibration(true)
            vibrationPattern = QuataRenPushSettings.DEFAULT_NOTIFICATION_CHANNEL_VIBRATION_PATTERN
        }
        appContext.getNotificationManager()
            .createNotificationChannel(channel)
    }

    override fun getDeviceID(): String {
        return QuataRenPushUtils.getDeviceUUID(appContext)
    }

    override fun getPushReceiveStatus(): Boolean {
        // Returns the cached flag last saved by registration or by a successful
        // changePushReceiveStatus; no server call is made.
        return dataStore.getPushStatus()
    }
    
    override fun startPush(
        senderID: String,
        pushIconID: Int,
        statusbarIconID: Int,
        classToCallBack: Class<*>,
        title: String,
    ) {
        // Passing null options selects the branch that saves pushIconID as the icon, with large
        // icon on and icon color off.
        startPush(senderID, pushIconID, statusbarIconID, classToCallBack, title, null)
    }

    override fun startPush(
        senderID: String,
        statusbarIconID: Int,
        classToCallBack: Class<*>,
        title: String,
        quatarenPushOptionParams: QuatarenPushOptionParams,
    ) {
        // The 0 icon id is never read, because non-null options take the branch that reads icons
        // from the options.
        startPush(senderID, 0, statusbarIconID, classToCallBack, title, quatarenPushOptionParams)
    }

    override fun startPush(
        senderID: String,
        pushIconID: Int,
        statusbarIconID: Int,
        classToCallBack: Class<*>,
        title: String,
        optionalParams: QuatarenPushOptionParams?,
    ) {

        // Both checks throw before any setting is saved, so a failed call leaves earlier settings
        // intact.
        if (senderID.isEmpty()) throw IllegalArgumentException("A valid senderID is required!")
        if (title.isEmpty()) throw IllegalArgumentException("A valid title is required!")

        //Save the basic registration information
        QuataRenPushUtils.savePushSenderID(appContext, senderID)
        QuataRenPushUtils.saveStatusBarIconID(appContext, statusbarIconID)
        QuataRenPushUtils.savePushAppName(appContext, title)
        QuataRenPushUtils.savePushCallbackClassName(appContext, classToCallBack.name)

        //Save optional push parameters
        if (null != optionalParams) {
            // A large icon and a color are saved only when the options carry them, but both
            // enabled flags are always written. For example, options without a large icon leave
            // any earlier saved icon in storage, with its flag set to whatever
            // isLargeIconSpecified reports.
            optionalParams.largeIcon?.let {
                QuataRenPushUtils.savePushIcon(appContext, it)
            }
            QuataRenPushUtils.saveLargeIconEnabled(appContext, optionalParams.isLargeIconSpecified())

            optionalParams.pushIconColor?.let {
                QuataRenPushUtils.savePushIconColor(appContext, it)
            }
            QuataRenPushUtils.saveIconColorEnabled(
                appContext,
                optionalParams.isPushIconColorSpecified()
            )
        } else {
            // Without options, pushIconID is saved, the large icon is enabled and icon color is
            // disabled. This overwrites the flags from any earlier call that had options.
            QuataRenPushUtils.savePushIcon(appContext, pushIconID)
            QuataRenPushUtils.saveLargeIconEnabled(appContext, true)
            QuataRenPushUtils.saveIconColorEnabled(appContext, false)
        }

        //Start sync with Quataren Server
        initPushToken()
    }

    private fun initPushToken() {
        // The Firebase task completes asynchronously, and its listener runs on the main thread, so
        // registration is handed to the handler thread through startSendDeviceInfo. A failed fetch
        // is only logged, and nothing retries until startPush runs again. A successful but null
        // result does nothing.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Logger.warn("Failed to get Firebase token", task.exception)
                return@addOnCompleteListener
            }
            else if (task.result != null) {
                // Update the token, fetched from firebase sdk.
                val currentToken = task.result
                Logger.debug("Already had device token: $currentToken")
                // The token is saved before registration is posted, because register reads it from
                // dataStore and synchronizeUserProperties needs it to be non-empty.
                dataStore.savePushToken(currentToken)
                startSendDeviceInfo()
            }
        }
    }

    @Throws(IllegalStateException::class)
    override fun setUserProperty(propertyValue: String?, parameterId: Int): Boolean {
        // Only the local list changes; the server sees the change after synchronizeUserProperties.
        // Any exception from the data store is logged and reported as false.
        return try {
            val currentProperties = dataStore.getUserProperties()
            val targetProperty = currentProperties.find { it.parameterId == parameterId }

            // Example with stored [(parameterId 3, "a")]: ("b", 5) appends a property for 5,
            // (null, 3) removes 3, and ("c", 3) replaces "a" with "c". A null value for a
            // parameterId that is not stored falls to the filter branch and saves the list
            // unchanged.
            val updatedProperties = when {
                // プロパティが存在しない場合は新規追加
                targetProperty == null && propertyValue != null -> {
                    currentProperties + UserProperty(
                        value = propertyValue,
                        parameterId = parameterId
                    )
                }
                // プロパティが null の場合は削除
                propertyValue == null -> {
                    currentProperties.filter { it.parameterId != parameterId }
                }
                // プロパティが存在する場合は更新
                else -> {
                    currentProperties.map {
                        if (it.parameterId == parameterId) {
                            it.copy(value = propertyValue)
                        } else {
                            it
                        }
                    }
                }
            }

            dataStore.saveUserProperties(updatedProperties)
            true
        } catch (e: Exception) {
            Logger.warn("Failed to set user property", e)
            false
        }
    }

    override fun getUserProperty(parameterId: Int): String? {
        val properties = dataStore.getUserProperties()
        return properties.find { it.parameterId == parameterId }?.value
    }

    override fun synchronizeUserProperties() {
        // The checks run on the handler thread when the task runs, so a token or key saved by an
        // earlier posted task is already visible.
        quataRenHandler.post {
            // The checks below end the task with a warning, so the handler thread goes on. The
            // caller gets no return value or callback either way.
            if (appKey.isNullOrEmpty()) {
                Logger.warn("AppKey was not found. synchronizeUserProperties is canceled.")
                return@post
            }

            if (dataStore.getPushToken().isEmpty()) {
                Logger.warn("Push token is not found. synchronizeUserProperties is canceled.")
                return@post
            }

            if (dataStore.getAppStatus() == AppStatus.KL) {
                Logger.warn("AppStatus is KL. synchronizeUserProperties is canceled.")
                return@post
            }

            // The snapshot holds the list as last confirmed by the server, and an equal current
            // list means no request is sent. Example: setUserProperty("b", 5) followed by a sync
            // sends a request, while a second sync with no edits in between stops here.
            if (dataStore.getUserPropertiesSnapshot() == dataStore.getUserProperties()) {
                Logger.debug("No changes detected. synchronizeUserProperties canceled.")
                return@post
            }

            Logger.debug("Changes detected. Starting synchronization.")

            // The snapshot is refreshed only on success. After a failed request the lists still
            // differ, so the next call retries.
            val result = synchronizeUserPropertiesNow(appKey!!)
            if (result) {
                dataStore.createUserPropertiesSnapshot()
            }
        }
    }
    /**
     * Sends the whole current list, not just the changes. On success, the server's returned list,
     * with its ids, replaces the local properties and is snapshotted. Each "property" entry is
     * read for id, client_application_parameter_id and value. IllegalArgumentException and
     * IllegalStateException are logged and turned into false.
     */
    private fun synchronizeUserPropertiesNow(appKey: String): Boolean {
        try {
            val deviceUUID = QuataRenPushUtils.getDeviceUUID(appContext)
            val properties = dataStore.getUserProperties()

            val response = quatarenClient.setUserProperties(appKey, deviceUUID, properties)
            when (response) {
                is QuatarenApiResponse.Success -> {
                    val list = mutableListOf<UserProperty>()

                    val propertyArray = response.jsonObject.getJSONArray("property")
                    val length = propertyArray.length()
                    for (i in 0 until length) {
                        val userPropertyObject = propertyArray.getJSONObject(i)
                        val id = userPropertyObject.getInt("id")
                        val parameterId = userPropertyObject.getInt("client_application_parameter_id")
                        val value = userPropertyObject.getString("value")
                        list.add(UserProperty(id, value, parameterId))
                    }

                    dataStore.saveUserProperties(list)
                    dataStore.createUserPropertiesSnapshot()

                    return true
                }
                is QuatarenApiResponse.Failure -> {
                    return false
                }
            }
        }
        catch (e: IllegalArgumentException) {
            Logger.warn("synchronizeUserProperties failed with IllegalArgumentException", e)
        }
        catch (e: IllegalStateException) {
            Logger.warn("synchronizeUserProperties failed with IllegalStateException", e)
        }
        return false
    }

    override fun changePushReceiveStatus(onOff: Boolean) {
        // Asking for the current status returns at once with no listener call. Otherwise the
        // server is asked first, and the local flag is saved only after success. Failure
        // callbacks, including the KL app status case, get the unchanged previous status: for
        // example, a failed attempt to turn pushes on from off reports false. Every listener call
        // goes through mainHandler.
        quataRenHandler.post {
            val nowStatus = dataStore.getPushStatus()
            val isKL = dataStore.getAppStatus() == AppStatus.KL
            if (nowStatus == onOff) {
                return@post
            }
            if (isKL) {
                Logger.debug("AppStatus is KL, can't send change push receive status.")
                mainHandler.post {
                    onChangePushStatusFailed(nowStatus)
                }
                return@post
            }
            if (changePushStatus(onOff)) {
                dataStore.savePushStatus(onOff)
                mainHandler.post {
                    onChangePushStatusSucceeded(onOff)
                }
            } else {
                mainHandler.post {
                    onChangePushStatusFailed(nowStatus)
                }
            }
        }
    }
    /**
     * Sends 1 for on and 0 for off. A blank key, a Failure response or either caught exception
     * yields false.
     */
    private fun changePushStatus(onOff: Boolean): Boolean {
        try {
            if (appKey.isNullOrBlank()) {
                Logger.warn("AppKey is missing.")
                return false
            }
            val deviceUUID = QuataRenPushUtils.getDeviceUUID(appContext)
            val response = quatarenClient.changePushStatus(appKey!!, deviceUUID, if (onOff) 1 else 0)
            if (response is QuatarenApiResponse.Success) {
                return true
            }
        }
        catch (e: IllegalArgumentException) {
            Logger.warn("changePushStatus failed IllegalArgumentException", e)
        }
        catch (e: IllegalStateException) {
            Logger.warn("changePushStatus failed IllegalStateException", e)
        }
        return false
    }
    override fun addChangePushStatusListener(listener: ChangePushStatusListener) {
        changeStatusListener = listener
    }
    override fun addChangePushStatusListener(onSuccess: (Boolean) -> Any?, onFailure: (Boolean) -> Any?) {
        // Wraps the two lambdas in a listener, replacing any earlier one; their return values are
        // ignored.
        changeStatusListener = object: ChangePushStatusListener {
            override fun changeStatusSucceeded(nowStatus: Boolean) {
                onSuccess(nowStatus)
            }
            override fun changeStatusFailed(nowStatus: Boolean) {
                onFailure(nowStatus)
            }
        }
    }
    private fun onChangePushStatusFailed(pushEnabled: Boolean) {
        // Called only from tasks posted to mainHandler, so listeners always run on the main
        // thread. Without a listener nothing happens.
        changeStatusListener?.changeStatusFailed(pushEnabled)
    }
    private fun onChangePushStatusSucceeded(pushEnabled: Boolean) {
        changeStatusListener?.changeStatusSucceeded(pushEnabled)
    }




    /**
     * This method takes care of the push notification received.
     * In case that the Activity was open by opening a push, the [QuatarenPushNotificationContent]
     * object is built. Then, it starts a task to send feedback to the QuataRen server, as well as checking
     * the content of the push, and eventually taking the user to the URL.
     *
     * @param activity Activity that was just opened
     */
    override fun trackPushWithActivity(activity: Activity) {
        // AppVisorクライアントから起動された可能性があるかをチェック
        if (null != getPushNotificationContent(activity)) {
            val notificationContent = getPushNotificationContent(activity)
            // Content without a push ID is treated like a plain launch: no feedback is sent and no
            // navigation happens.
            if (null == notificationContent || !notificationContent.hasPushID()) return

            Logger.debug("Activity Start by QuataRen Push:" + notificationContent.pushID)


            // Application Context
            val applicationContext = activity.applicationContext


            // Comparing with the last tracked push ID keeps feedback from being sent twice for the
            // same push, for example when this method runs again with the same intent. The ID is
            // saved only after the server accepts the feedback, so a failed send is retried the
            // next time the activity is opened from that push.
            if (QuataRenPushUtils.getLastPushTrackingID(applicationContext) != notificationContent.pushID) {
                quataRenHandler.post {
                    if (!appKey.isNullOrBlank()) {
                        if (dataStore.getAppStatus() != AppStatus.KL) {
                            val feedbackByPushIDWasSucceeded = feedbackByPushID(appKey!!, notificationContent.pushID.toString())
                            if (feedbackByPushIDWasSucceeded) {
                                // TODO refactoring for debug sequence
                                Logger.debug("Sending feedback was succeeded, refresh last push task id.")
                                QuataRenPushUtils.saveLastPushTrackingID(appContext, notificationContent.pushID)
                            }
                        } else {
                            Logger.debug("AppStatus is KL, can't send feedback to server.")
                        }
                    } else {
                        Logger.debug("AppKey is missing. Can't send feedback to server.")
                    }
                }
            }

            //
            // Webコンテンツかの有無をチェック
            //
            if (notificationContent.isWebPush()) {
                // Webコンテンツ(RichPush)を表示する
                val intent = RichPushDialogActivity.getIntent(activity, notificationContent, false)
                // Navigation happens right away on the caller's thread and does not wait for the
                // feedback task. Web content opens RichPushDialogActivity, and otherwise a
                // urlFlag, when present, opens a browser.
                activity.startActivity(intent)
            } else {
                // URLがセットされている場合に、指定されたサイトに飛ばす
                val urlFlag = notificationContent.urlFlag
                if (null != urlFlag) {
                    // Failures to start the browser, such as no activity handling the intent, are
                    // logged and not rethrown.
                    try {
                        val intent = browserIntent(urlFlag)
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        Logger.warn("Failed to start browser", e)
                    }
                }
            }
        } else {
            Logger.debug("Activity isn't Start by QuataRen Push")
        }

    }

    /**
     * feedback to server.
     * @param appKey application key
     * @param pushId push id
     */
    private fun feedbackByPushID(appKey: String, pushId: String): Boolean {
        // The arrival time recorded for this push ID is sent as a UTC date-time string along with
        // the device UUID. Any response other than Success, and either caught exception, counts as
        // failure.
        try {
            val deviceUUID = QuataRenPushUtils.getDeviceUUID(appContext)
            val pushTrackingIDArrivedAt = QuataRenPushUtils.getArrivedTimestampByPushTaskId(appContext, pushId)
            // TODO refactoring
            val pushTrackingIDArrivedAtUtcStr = QuataRenPushUtils.formatMillisToUtcDateTime(pushTrackingIDArrivedAt)
            val response = quatarenClient.callback(appKey, deviceUUID, pushId, pushTrackingIDArrivedAtUtcStr)
            when (response) {
                is QuatarenApiResponse.Success -> {
                    return true
                }
                is QuatarenApiResponse.Failure -> {
                    return false
                }
            }
        }
        catch (e: IllegalArgumentException) {
            Logger.warn("feedbackByPushID failed IllegalArgumentException", e)
        }
        catch (e: IllegalStateException) {
            Logger.warn("feedbackByPushID failed IllegalStateException", e)
        }
        return false
    }

    override fun checkIfStartByQuataRenPush(activity: Activity): Boolean {
        // Relies on the same null test as trackPushWithActivity and getBundleFromQuataRenPush.
        return null != getPushNotificationContent(activity)
    }

    override fun getBundleFromQuataRenPush(activity: Activity): Bundle? {
        // Returns null when the activity was not opened by a push. Otherwise the title, message
        // and the w, x, y, z and cs fields are copied under keys of the same names.
        val pushNotificationContent = getPushNotificationContent(activity) ?: return null
        val bundle = Bundle()
        bundle.putString("title", pushNotificationContent.title)
        bundle.putString("message", pushNotificationContent.message)
        bundle.putString("w", pushNotificationContent.w)
        bundle.putString("x", pushNotificationContent.x)
        bundle.putString("y", pushNotificationContent.y)
        bundle.putString("z", pushNotificationContent.z)
        bundle.putString("cs", pushNotificationContent.cs)

        return bundle
    }

    private fun getPushNotificationContent(activity: Activity): QuatarenPushNotificationContent? {
        // AppVisorクライアントから起動された可能性があるかをチェック
        val intent = activity.intent
        // Reads whatever intent the activity currently holds, and a null result means it carries
        // no push content from this SDK.
        return intent.getPushNotificationContent()
    }

    override fun requestNotificationPermission(activity: Activity) {
        // TODO refactoring
        // Push 許可
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Android 13 (TIRAMISU) or newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The permission check uses the application context. Below Android 13 nothing is
                // requested even when the permission is not granted. The result reaches the
                // activity's onRequestPermissionsResult with request code 1.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
    }

    override fun checkForUpdate(
        activity: Activity,
        useSDKDialog: Boolean,
        actionListener: UpdateDialogActionListener?,
        onSuccess: Callback<UpdateData?>,
        onFailure: Callback<String>,
    ) {
        // The whole check runs on the handler thread, and onSuccess and onFailure are called on
        // that thread, not the main one; only the dialog is posted to main. onSuccess gets the
        // result even when it is null, and can run before the dialog appears.
        quataRenHandler.post {
            // Check appTrackingKey
            val appKey = QuataRenPushUtils.getAppKey(appContext)
            if (appKey.isNullOrEmpty()) {
                onFailure("appTrackingKey wasn't found. Set it again with `setAppInfo` method.")
                return@post
            }
            val appVersion = QuataRenPushUtils.getAppVersion(activity)
            val updateData = ForceUpdateManager(quatarenClient, appKey).check(appVersion)
            // The dialog needs update data, a live activity and useSDKDialog. The activity's state
            // is read here, on the background thread.
            if (null != updateData && !activity.isFinishing && !activity.isDestroyed && useSDKDialog) {
                mainHandler.post {
                    activity.showForceUpdateDialog(updateData, actionListener)
                }
            }
            onSuccess(updateData)
        }
    }

    override fun checkForUpdate(
        activity: Activity,
        useSDKDialog: Boolean,
        onDismiss: () -> Unit,
        onNavigationToStore: () -> Unit,
        onSuccess: (UpdateData?) -> Any?,
        onFailure: (String) -> Any?,
    ) {
        // Adapts the lambdas to the listener and callback forms, then delegates, so threading
        // matches the other overload.
        val actionListener = object: UpdateDialogActionListener {
            override fun onDismiss() {
                onDismiss()
            }
            override fun onNavigationToStore() {
                onNavigationToStore()
            }
        }
        checkForUpdate(
            activity,
            useSDKDialog, actionListener, { updateData -> onSuccess(updateData) }, { msg -> onFailure(msg) })
    }

    override fun reactivateOnce(keyName: String) {
        _reactivateOnce(keyName)
    }

    override fun reactivateOnce() {
        _reactivateOnce()
    }
    private fun _reactivateOnce(keyName: String = "") {
        // If the key name does not change, even though this method has already been called,
        // it will not be processed.
        try {
            // Example: with keyName "spring" the stored name becomes reactivation_key_name_spring.
            // A second call with "spring" does nothing, and a later call with "summer" passes the
            // old and new names to updateReactivationKeyName. Exceptions are logged, not thrown.
            val nowKeyName: String? = dataStore.getReactivationKeyName()
            val newKeyName = "reactivation_key_name_" + keyName
            if (nowKeyName != newKeyName) {
                dataStore.updateReactivationKeyName(nowKeyName, newKeyName)
            }
        } catch (e: Exception) {
            Logger.warn("Reactivation failed", e)
        }
    }

    override fun requiresJobService(): Boolean {
        // Uses the same Oreo check as setNotificationChannel.
        return isOreoOrAbove()
    }

    override fun requestAppReview(activity: Activity) {
        // The review flow is delegated to StoreReview, with a Play review manager created from the
        // activity.
        val manager = ReviewManagerFactory.create(activity)
        StoreReview(manager).request(activity)
    }

    override fun getNotices(
        lastKey: LastKey?,
        onSuccess: Callback<NoticeList>,
        onFailure: Callback<String>,
    ) {
        // A missing key and both response kinds are reported on the main thread through
        // mainHandler. The notices are copied into a mutable list and returned together with the
        // server's lastKey.
        quataRenHandler.post {
            val appKey = QuataRenPushUtils.getAppKey(appContext)
            if (appKey.isNullOrEmpty()) {
                mainHandler.post {
                    onFailure("AppKey was not found.")
                }
                return@post
            }
            // getDeviceID gives the same device UUID that the other requests send.
            val response = quatarenClient.getNotices(appKey, getDeviceID(), lastKey)
            if (response is QuatarenApiResponse.Failure) {
                val e = response.exception
                mainHandler.post {
                    onFailure(e.message ?: "Failed to get notices: " + e::class.java.name )
                }
            }
            if (response is QuatarenApiResponse.Success) {
                val json = response.jsonObject
                val getNoticeResponse = GetNoticeResponse.fromJson(json)
                val notices = getNoticeResponse.notices
                val newLastKey = getNoticeResponse.lastKey
                mainHandler.post {
                    onSuccess(NoticeList(notices.toMutableList(), newLastKey))
                }
            }
        }
    }

    override fun markNoticeAsRead(messageId: Int, onSuccess: Callback<String>, onFailure: Callback<String>) {
        // Follows the same pattern as getNotices; on success the response's "message" string is
        // passed to onSuccess.
        quataRenHandler.post {
            val appKey = QuataRenPushUtils.getAppKey(appContext)
            if (appKey.isNullOrEmpty()) {
                mainHandler.post {
                    onFailure("AppKey was not found.")
                }
                return@post
            }
            val response = quatarenClient.markNoticeAsRead(appKey, getDeviceID(), messageId)
            if (response is QuatarenApiResponse.Failure) {
                val e = response.exception
                mainHandler.post {
                    onFailure(e.message ?: "Failed to mark notice with messageID: $messageId. ${ e::class.java.name }")
                }
            }
            if (response is QuatarenApiResponse.Success) {
                val json = response.jsonObject
                mainHandler.post {
                    onSuccess(json.getString("message"))
                }
            }
        }
    }

    override fun getConfig(
        onSuccess: Callback<JSONObject>,
        onFailure: Callback<String>
    ) {
        // Follows the same pattern as getNotices. Only the app key is sent, with no device ID, and
        // the JSON object is passed to onSuccess unchanged.
        quataRenHandler.post {
            val appKey = QuataRenPushUtils.getAppKey(appContext)
            if (appKey.isNullOrEmpty()) {
                mainHandler.post {
                    onFailure("AppKey was not found.")
                }
                return@post
            }
            val response = quatarenClient.getConfig(appKey)
            if (response is QuatarenApiResponse.Failure) {
                val e = response.exception
                mainHandler.post {
                    onFailure(e.message ?: "Failed to get config: " + e::class.java.name)
                }
            }
            if (response is QuatarenApiResponse.Success) {
                val json = response.jsonObject
                mainHandler.post {
                    onSuccess(json)
                }
            }
        }
    }


    /**
     * Posts the device registration to the handler thread.
     * It is canceled there with a warning if the app key is missing.
     */
    private fun startSendDeviceInfo() {
        quataRenHandler.post {
            // Registration does not happen, and the handler thread goes on.
            if (appKey.isNullOrBlank()) {
                Logger.warn("AppKey was not found. Device registration is canceled.")
                return@post
            }
            // Runs on the handler thread after any tasks posted earlier, using the key checked
            // just above.
            register(appKey!!)
        }
    }

    /**
     * Register device to server.
     * @param appKey application key
     */
    private fun register(appKey: String) {
        // Failure responses and the two caught exception types are only logged, and nothing
        // retries.
        try {
            val appVersion = QuataRenPushUtils.getAppVersion(appContext)
            val country = QuataRenPushUtils.getCountry()
            val language = QuataRenPushUtils.getLanguage()
            val preRelease = ""
            // Example: a preRelease of "beta" would give the sdkVersion 4.0.0-beta.
            val sdkPostfix = if (preRelease.isNotEmpty()) "-$preRelease" else ""
            val sdkVersion = "4.0.0$sdkPostfix"
            val model = QuataRenPushUtils.getModel()
            val osVersion = QuataRenPushUtils.getOSVersion()
            val deviceUUID = QuataRenPushUtils.getDeviceUUID(appContext)
            val firebaseToken = dataStore.getPushToken()
            // The model is sent as both deviceType and deviceModel. deviceToken carries the
            // Firebase token, and deviceUUID the device UUID.
            val response = quatarenClient.register(
                appKey = appKey,
                deviceToken = firebaseToken,
                osVersion = osVersion,
                osType = "android",
                deviceType = model,
                deviceModel = model,
                deviceUUID = deviceUUID,
                sdkVersion = sdkVersion,
                appVersion = appVersion,
                localeCountry = country,
                localeLanguage = language,
            )
            when (response) {
                is QuatarenApiResponse.Success -> {
                    val json: JSONObject = response.jsonObject
                    // status of application
                    var status = AppStatus.OK
                    var pushStatus = true
                    try {
                        // getting data from json
                        val serverStatus = json.getString("serverStatus")
                        status = AppStatus.valueOf(serverStatus)
                        pushStatus = json.getBoolean("pushStatus")

                        val list = mutableListOf<UserProperty>()
                        val propertyArray = json.getJSONArray("property")
                        val length = propertyArray.length()
                        for (i in 0 until length) {
                            val userPropertyObject = propertyArray.getJSONObject(i)
                            val property = UserPropertySerializer.deserialize(userPropertyObject)
                            if (property != null) list.add(property)
                        }
                        // The server's list replaces the local properties, and entries the
                        // serializer returns null for are skipped. No snapshot is taken here.
                        dataStore.saveUserProperties(list)
                    } catch (e: JSONException) {
                        Logger.debug("Failed to parse register response")
                    }

                    // Only an OK status is saved, together with the push flag. Any other status
                    // leaves the stored app status and push flag as they were.
                    if (status == AppStatus.OK) {
                        // Save server status
                        dataStore.saveAppStatus(status)
                        dataStore.savePushStatus(pushStatus)
                        Logger.debug("Registered successfully.")
                        if (pushStatus) {
                            Logger.debug("Push status is On in server.")
                        } else {
                            Logger.debug("Push status is off in server.")
                        }
                    }
                    else {
                        Logger.debug("Register failed because app status is $status.")
                    }

                }
                is QuatarenApiResponse.Failure -> {
                    val e = response.exception
                    Logger.warn("Register failed ApiFailureException", e)
                }
            }

        }
        catch (e: IllegalArgumentException) {
            Logger.warn("Register failed IllegalArgumentException", e)
        }
        catch (e: IllegalStateException) {
            Logger.warn("Register failed IllegalStateException", e)
        }
    }
}
