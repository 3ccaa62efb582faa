/*
 * Keeps the SDK's settings and per-push state in shared preferences and reads the device facts
 * reported to the server. Every read and write goes through the private getString, putString and
 * putBoolean helpers, or through getSharedPreferences directly, so all values sit in the
 * preferences that getSharedPreferences returns, keyed by SharedPreferenceKeys. Icons are saved as
 * a resource entry name and type, and each read turns them back into an id. The two
 * read-modify-write methods, the device id and the arrival-time map, are @Synchronized on this
 * object, so concurrent callers in one process get one result.
 */
package biz.quataren.push.android.sdk.utils

import android.content.Context
import android.os.Build
import biz.quataren.push.android.sdk.constants.SharedPreferenceKeys
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Settings of the SDK, kept in the "quataren_push" preferences under [SharedPreferenceKeys], and
 * the device facts sent to the server.
 */
internal object QuataRenPushUtils {

    /**
     * Setters replace whatever the key held and check nothing, so an empty string is stored as
     * given.
     */
    fun saveAppKey(context: Context, appKey: String) = putString(context, SharedPreferenceKeys.APP_KEY, appKey)

    /**
     * Null until saveAppKey has run; onNewToken in the messaging service returns early on null and
     * sends no token.
     */
    fun getAppKey(context: Context): String? = getString(context, SharedPreferenceKeys.APP_KEY)

    /**
     * Made once, on the first call, and kept from then on.
     */
    @Synchronized
    fun getDeviceUUID(context: Context): String {
        // A stored id is returned at once, so every later call, and any other SDK instance, gets
        // the same value.
        getString(context, SharedPreferenceKeys.DEVICE_ID)?.let { return it }
        val uuid = UUID.randomUUID().toString()
        // Written with commit = true, unlike the other setters, before the id is returned to the
        // caller.
        getSharedPreferences(context).edit(commit = true) { putString(SharedPreferenceKeys.DEVICE_ID, uuid) }
        return uuid
    }

    fun savePushSenderID(context: Context, senderID: String) =
        putString(context, SharedPreferenceKeys.SENDER_ID, senderID)

    fun savePushAppName(context: Context, appName: String) =
        putString(context, SharedPreferenceKeys.APP_NAME, appName)

    fun getPushAppName(context: Context): String? = getString(context, SharedPreferenceKeys.APP_NAME)

    fun savePushCallbackClassName(context: Context, className: String) =
        putString(context, SharedPreferenceKeys.CLASS_NAME, className)

    /**
     * Null until saved; RichPushProcess then has no tap target for a job-run push and sets no
     * content intent.
     */
    fun getPushCallbackClassName(context: Context): String? = getString(context, SharedPreferenceKeys.CLASS_NAME)

    fun savePushCallbackServiceName(context: Context, serviceName: String) =
        putString(context, SharedPreferenceKeys.SERVICE_NAME, serviceName)

    /**
     * Null means no service was named, and startAppService then starts nothing.
     */
    fun getPushCallbackServiceName(context: Context): String? = getString(context, SharedPreferenceKeys.SERVICE_NAME)

    fun savePushCallbackJobServiceName(context: Context, serviceName: String) =
        putString(context, SharedPreferenceKeys.JOB_SERVICE_NAME, serviceName)

    fun getPushCallbackJobServiceName(context: Context): String? =
        getString(context, SharedPreferenceKeys.JOB_SERVICE_NAME)

    /**
     * Icons are kept by resource name and type, so they still resolve after the app's resource ids
     * change.
     */
    fun saveStatusBarIconID(context: Context, iconID: Int) =
        saveIcon(context, iconID, SharedPreferenceKeys.STATUSBAR_ICON_NAME, SharedPreferenceKeys.STATUSBAR_ICON_DEF_TYPE)

    /**
     * Falls back to the app's icon when no status-bar icon was saved.
     */
    fun getStatusBarIconID(context: Context): Int =
        getIcon(context, SharedPreferenceKeys.STATUSBAR_ICON_NAME, SharedPreferenceKeys.STATUSBAR_ICON_DEF_TYPE)
            .takeIf { it != 0 } ?: context.getAppIcon()

    fun savePushIcon(context: Context, iconID: Int) =
        saveIcon(context, iconID, SharedPreferenceKeys.ICON_NAME, SharedPreferenceKeys.ICON_DEF_TYPE)

    /**
     * Unlike the status-bar icon there is no fallback: 0 when no icon was saved or the saved name
     * no longer resolves.
     */
    fun getPushIcon(context: Context): Int =
        getIcon(context, SharedPreferenceKeys.ICON_NAME, SharedPreferenceKeys.ICON_DEF_TYPE)

    fun saveLargeIconEnabled(context: Context, enabled: Boolean) =
        putBoolean(context, SharedPreferenceKeys.LARGE_ICON_ENABLED, enabled)

    /**
     * Off by default, as is the icon colour below, so neither is applied to a notification until
     * enabled.
     */
    fun isLargeIconEnabled(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(SharedPreferenceKeys.LARGE_ICON_ENABLED, false)

    /**
     * Stored under STATUSBAR_ICON_COLOR and read back with 0 as the default.
     */
    fun savePushIconColor(context: Context, color: Int) = getSharedPreferences(context).edit {
        putInt(SharedPreferenceKeys.STATUSBAR_ICON_COLOR, color)
    }

    fun getPushIconColor(context: Context): Int =
        getSharedPreferences(context).getInt(SharedPreferenceKeys.STATUSBAR_ICON_COLOR, 0)

    fun saveIconColorEnabled(context: Context, enabled: Boolean) =
        putBoolean(context, SharedPreferenceKeys.ICON_COLOR_ENABLED, enabled)

    fun isIconColorEnabled(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(SharedPreferenceKeys.ICON_COLOR_ENABLED, false)

    /**
     * -1, the id of no push, until a push has been tracked.
     */
    fun getLastPushTrackingID(context: Context): Int =
        getSharedPreferences(context).getInt(SharedPreferenceKeys.PUSH_TRACKING_ID, -1)

    fun saveLastPushTrackingID(context: Context, pushID: Int) = getSharedPreferences(context).edit {
        putInt(SharedPreferenceKeys.PUSH_TRACKING_ID, pushID)
    }

    /**
     * The arrival times are one JSON object of push id to epoch milliseconds.
     */
    @Synchronized
    fun saveArrivedTimestampByPushTaskId(context: Context, pushId: String, arrivedAt: Long) {
        // The whole map is read, changed and written back; a push id seen twice keeps only its
        // latest time, e.g. saving "7" at 1000 and then at 2000 leaves {"7":2000}.
        val times = arrivedTimes(context).put(pushId, arrivedAt)
        putString(context, SharedPreferenceKeys.ARRIVED_TIMES, times.toString())
    }

    /**
     * 0 when the arrival of this push was not stored.
     */
    fun getArrivedTimestampByPushTaskId(context: Context, pushId: String): Long =
        arrivedTimes(context).optLong(pushId, 0L)

    fun formatMillisToUtcDateTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            // Locale.US and a fixed UTC zone make the text the same on every device; a new
            // formatter per call means no SimpleDateFormat is shared across threads.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(millis)

    /**
     * The versionName of the app's manifest, or "" when it has none.
     */
    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * Country and language come from the default locale at call time and can be empty strings.
     */
    fun getCountry(): String = Locale.getDefault().country

    fun getLanguage(): String = Locale.getDefault().language

    fun getModel(): String = Build.MODEL

    fun getOSVersion(): String = Build.VERSION.RELEASE

    /**
     * An empty object when nothing is stored, so the first save starts a fresh map.
     */
    private fun arrivedTimes(context: Context) =
        JSONObject(getString(context, SharedPreferenceKeys.ARRIVED_TIMES) ?: "{}")

    private fun saveIcon(context: Context, iconID: Int, nameKey: String, typeKey: String) {
        val resources = context.resources
        getSharedPreferences(context).edit {
            // getResourceEntryName and getResourceTypeName throw Resources.NotFoundException for
            // an id that names no resource.
            putString(nameKey, resources.getResourceEntryName(iconID))
            putString(typeKey, resources.getResourceTypeName(iconID))
        }
    }

    private fun getIcon(context: Context, nameKey: String, typeKey: String): Int {
        // 0 when no name was saved; getIdentifier also returns 0 when the name no longer exists in
        // the app's package.
        val name = getString(context, nameKey) ?: return 0
        return context.resources.getIdentifier(name, getString(context, typeKey), context.packageName)
    }

    private fun getString(context: Context, key: String): String? = getSharedPreferences(context).getString(key, null)

    private fun putString(context: Context, key: String, value: String) =
        getSharedPreferences(context).edit { putString(key, value) }

    private fun putBoolean(context: Context, key: String, value: Boolean) =
        getSharedPreferences(context).edit { putBoolean(key, value) }
}
