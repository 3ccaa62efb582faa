package biz.quataren.push.android.sdk.constants

object QuataRenPushSettings {

    // The one channel that setNotificationChannel creates and every push is shown in.
    const val DEFAULT_NOTIFICATION_CHANNEL_ID = "quataren_default_notification_channel"

    // Off and on times in milliseconds, for the notification channel and for each vibrating push.
    val DEFAULT_NOTIFICATION_CHANNEL_VIBRATION_PATTERN = longArrayOf(0, 300, 200, 300)
}
