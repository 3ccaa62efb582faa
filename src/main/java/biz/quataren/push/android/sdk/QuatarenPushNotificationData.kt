package biz.quataren.push.android.sdk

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
            val dict = message.data

            // pushID stays -1 when key "c" is missing or not a decimal integer; "12a" logs a
            // warning and gives -1.
            var pushID = -1
            try {
                pushID = dict["c"]?.toInt() ?: -1
            } catch (e: NumberFormatException) {
                Logger.warn("NumberFormatException", e)
            }

            // Appvisorの通知かどうかの判定
            val isFromQuataren = dict["quataren_push"] == "1"

            // A flag is set only by the exact string "1"; "true" or "01" read as false.
            val isBackgroundNotification = dict["quataren_bn"] == "1"
            val isSilenceNotification = dict["quataren_sn"] == "1"

            // callbackClass is carried as className because it has no key in the FCM payload.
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
