/*
 * Turns an FCM message's data map into a QuatarenPushNotificationData holding three flags and a
 * QuatarenPushNotificationContent. The extension functions below then let that content travel as a
 * PersistableBundle or as an Intent extra. Payload keys and bundle keys share one naming, so
 * content read from a message, written to a bundle and read back lands in the same fields. from is
 * the entry point, and the extension functions only convert content that has already been built.
 */
package biz.quataren.push.android.sdk

import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import biz.quataren.push.android.sdk.richpush.QuatarenPushNotificationContent
import biz.quataren.push.android.sdk.utils.Logger
import com.google.firebase.messaging.RemoteMessage

data class QuatarenPushNotificationData(
    val isSilenceNotification: Boolean,
    val isBackgroundNotification: Boolean,
    val content: QuatarenPushNotificationContent,
    val isFromQuataren: Boolean,
) {
    companion object {
        // FCMにより投げられた通知のペイロードをQuatarenPushNotificationDataに変換する
        fun from(message: RemoteMessage, callbackClass: String?): QuatarenPushNotificationData {
            // Keys absent from the data map yield null, which becomes a null content field rather
            // than an error.
            val dict = message.data

            // Falls back to -1 both when "c" is absent and when it is not a decimal integer; for
            // example, "abc" throws inside toInt and the exception is only logged.
            var pushID = -1
            try {
                pushID = dict["c"]?.toInt() ?: -1
            } catch (e: NumberFormatException) {
                Logger.warn("NumberFormatException", e)
            }

            // Appvisorの通知かどうかの判定
            val isFromQuataren = dict["quataren_push"] == "1"

            // Each flag is true only for the exact string "1", so "true", "01" or a missing key
            // all give false.
            val isBackgroundNotification = dict["quataren_bn"] == "1"
            val isSilenceNotification = dict["quataren_sn"] == "1"

            // Vibration follows the same exact-"1" rule, while className comes from the caller's
            // callbackClass argument and not from the payload.
            val content = QuatarenPushNotificationContent(
                title = dict["title"],
                message = dict["message"],
                pushID = pushID,
                isVibrationOn = dict["vibration"]?.equals("1") == true,
                contentFlag = dict["content_flg"],
                contentURL = dict["content_url"],
                urlFlag = dict["url"],
                x = dict["x"],
                y = dict["y"],
                z = dict["z"],
                w = dict["w"],
                cs = dict["cs"],
                className = callbackClass,
            )

            return QuatarenPushNotificationData(
                isSilenceNotification = isSilenceNotification,
                isBackgroundNotification = isBackgroundNotification,
                content = content,
                isFromQuataren = isFromQuataren,
            )
        }
    }
}

/**
 * These keys match the literal payload keys read in QuatarenPushNotificationData.from, so a bundle
 * and a payload share one naming.
 */
private const val TITLE = "title"
private const val MESSAGE = "message"
private const val CONTENT_FLAG = "content_flg"
private const val CONTENT_URL = "content_url"
private const val URL = "url"
private const val X = "x"
private const val Y = "y"
private const val Z = "z"
private const val W = "w"
private const val CS = "cs"
private const val QUATAREN_PUSH = "quataren_push"
private const val BACKGROUND_NOTIFICATION = "quataren_bn"
private const val SILENCE_NOTIFICATION = "quataren_sn"
private const val PUSH_ID = "c"
private const val VIBRATION = "vibration"

private const val QUATAREN_PUSH_INTENT = "quataren_push_intent"
private const val CLASS_NAME = "className"

/**
 * Writes every content field except className under the payload keys, and null strings are stored
 * as null entries.
 */
fun QuatarenPushNotificationContent.toPersistableBundle(): PersistableBundle {
    val bundle = PersistableBundle()

    bundle.putString(TITLE, this.title)
    bundle.putString(MESSAGE, this.message)
    bundle.putString(URL, this.urlFlag)
    bundle.putString(CONTENT_FLAG, this.contentFlag)
    bundle.putString(CONTENT_URL, this.contentURL)
    bundle.putString(W, this.w)
    bundle.putString(X, this.x)
    bundle.putString(Y, this.y)
    bundle.putString(Z, this.z)
    bundle.putString(CS, this.cs)
    bundle.putInt(PUSH_ID, this.pushID)
    bundle.putBoolean(VIBRATION, this.isVibrationOn)

    return bundle
}

fun PersistableBundle.toPushNotificationContent(): QuatarenPushNotificationContent? {
    val title = this.getString(TITLE)
    val message: String? = this.getString(MESSAGE)
    // CLASS_NAME is a key that toPersistableBundle never writes, so on a bundle built by it this
    // reads null.
    val className: String? = this.getString(CLASS_NAME)
    // A missing key reads as 0 and false here, unlike in from, where a missing push ID becomes -1.
    val pushId: Int = this.getInt(PUSH_ID)
    val vibrationFlag: Boolean = this.getBoolean(VIBRATION)
    val contentFlag = this.getString(CONTENT_FLAG)
    val contentUrl = this.getString(CONTENT_URL)
    val urlFlag = this.getString(URL)
    val w = this.getString(W)
    val x = this.getString(X)
    val y = this.getString(Y)
    val z = this.getString(Z)
    val cs = this.getString(CS)

    return QuatarenPushNotificationContent(
        title = title,
        message = message,
        pushID = pushId,
        isVibrationOn = vibrationFlag,
        contentFlag = contentFlag,
        contentURL = contentUrl,
        urlFlag = urlFlag,
        x = x,
        y = y,
        z = z,
        w = w,
        cs = cs,
        className = className,
    )
}

/**
 * Stores the whole content under QUATAREN_PUSH_INTENT, the same key that
 * getPushNotificationContent reads back.
 */
fun Intent.addPushNotificationContent(content: QuatarenPushNotificationContent) {
    this.putExtra(QUATAREN_PUSH_INTENT, content)
}

/**
 * Returns null when no extra is stored under the key.
 */
fun Intent.getPushNotificationContent(): QuatarenPushNotificationContent? {
    // API 33以降は型指定版のgetSerializableExtraを使う
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        // On API 33 and later, an extra of another type yields null, whereas the older cast below
        // would throw ClassCastException instead.
        this.getSerializableExtra(QUATAREN_PUSH_INTENT, QuatarenPushNotificationContent::class.java)
    else
        @Suppress("DEPRECATION")
        this.getSerializableExtra(QUATAREN_PUSH_INTENT) as QuatarenPushNotificationContent?
}
