/*
 * Extension and top-level helpers for Android system services and SDK-level differences: screen
 * and lock-screen state, one private preferences file with an edit wrapper, version-switched
 * intent and package lookups, dp-to-pixel conversion, and intents that open URLs. The JvmName
 * annotation makes Java callers see these as static methods of AndroidUtils. The app-icon and
 * store helpers catch their failures and fall back to 0 or a toast instead of throwing.
 */
@file:JvmName("AndroidUtils")

package biz.quataren.push.android.sdk.utils

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.widget.Toast
import java.io.Serializable

/**
 * This file contains Android related utility functions.
 */

internal fun Context.getKeyguardManager() = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

internal fun Context.getPowerManager() = getSystemService(Context.POWER_SERVICE) as PowerManager

internal fun Context.getNotificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/**
 * The screen counts as off whenever the PowerManager reports the device is not interactive.
 */
internal fun Context.isScreenOff(): Boolean {
    val powerManager = getPowerManager()
    return !powerManager.isInteractive
}

internal fun Context.isOnLockScreen(): Boolean {
    val keyguardManager = getKeyguardManager()
    return keyguardManager.isKeyguardLocked
}

internal fun isOreoOrAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

/**
 * Every caller of this helper gets the same file, "quataren_push", private to the app.
 */
internal fun getSharedPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("quataren_push", Context.MODE_PRIVATE)

/**
 * commit = true writes synchronously and blocks the caller, and its boolean result is discarded;
 * the default apply() writes in the background.
 */
internal fun SharedPreferences.edit(commit: Boolean = false, block: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.block()
    if (commit) {
        editor.commit()
    } else {
        editor.apply()
    }
}

/**
 * From API 33 the type-checked overload is used; below it, the as? cast turns a value of another
 * type into null instead of a ClassCastException. reified is needed to reach T::class.java.
 */
internal inline fun <reified T : Serializable> Intent.getSerializableExtraCompat(name: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializableExtra(name, T::class.java)
    } else {
        getSerializableExtra(name) as? T
    }

internal fun browserIntent(url: String): Intent {
    val uri = Uri.parse(url)
    return Intent(Intent.ACTION_VIEW, uri)
}

internal fun Activity.disablePendingTransitions() {
    // Zero for both resources means no enter or exit animation.
    overridePendingTransition(0, 0)
}

internal fun Context.dpToPx(dp: Int): Int {
    val displayMetrics = resources.displayMetrics
    // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
    // 0.5 = 28.0, so 28, where plain truncation would give 27.
    return (dp * displayMetrics.density + 0.5f).toInt()
}

internal fun Context.getAppIcon() = try {
    getApplicationInfoCompat(packageName).icon
} catch (e: PackageManager.NameNotFoundException) {
    Logger.warn("Failed to get app icon", e)
    // 0 is returned as the icon resource id when the package can't be found.
    0
}

/**
 * The API 33+ branch passes no flags, while the older branch asks for GET_META_DATA, so only older
 * devices get meta-data in the returned ApplicationInfo.
 */
@Suppress("deprecation")
internal fun Context.getApplicationInfoCompat(packageName: String): ApplicationInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getApplicationInfo(
            packageName,
            PackageManager.ApplicationInfoFlags.of(0L)
        )
    } else {
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    }
/**
 * Open play store application to install the given application.
 * If the play store application isn't found, show a toast message.
 */
internal fun Context.openInStore(url: String) {
    try {
        // try to open the play store application
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Any URL is accepted; the toast is shown only when no installed app can handle the VIEW
        // intent.
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Play store application doesn't exist in this device
        Toast.makeText(this, "Playストアアプリが見つかりません", Toast.LENGTH_SHORT)
            .show()
    }
}
