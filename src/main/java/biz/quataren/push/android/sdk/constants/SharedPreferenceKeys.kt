package biz.quataren.push.android.sdk.constants

/**
 * These strings are what is stored on the device, so changing a value leaves data saved under the
 * old string unread.
 */
object SharedPreferenceKeys {

    // The key to access the push registration state.
    const val REGISTRATION_STATE = "registration_state"

    // The key to access the arrived times of push notification.
    const val ARRIVED_TIMES = "arrived_times"

    // The key to access the device id.
    const val DEVICE_ID = "device_id"
    
    // The key to access the app key.
    const val APP_KEY = "app_key"

    // The key to access the app name.
    const val APP_NAME = "app_name"

    // The key to access push tracking key.
    const val PUSH_TRACKING_ID = "push_tracking_id"


    // The key to access the notification service name.
    const val SERVICE_NAME = "callback_service"

    // The key to access the notification job service name.
    const val JOB_SERVICE_NAME = "callback_job_service"

    // The key to access the callback class.
    const val CLASS_NAME = "callback_class"


    // This "push_icon_name", "push_icon_def_type" key for changing statusbar icon explicitly.
    const val ICON_NAME = "push_icon_name"
    const val ICON_DEF_TYPE = "push_icon_def_type"

    // This "push_sender_id" key for changing sender id (aka gcmSenderId) explicitly.
    const val SENDER_ID = "push_sender_id"

    // This "statusbar_icon_xxxx" key for changing statusbar icon explicitly.
    const val STATUSBAR_ICON_NAME = "statusbar_icon_name"
    /**
     * These are separate strings from ICON_NAME and ICON_DEF_TYPE, so the two icon settings are
     * stored independently.
     */
    const val STATUSBAR_ICON_DEF_TYPE = "statusbar_icon_def_type"

    // This "statusbar_icon_color" key for changing statusbar icon background color explicitly.
    const val STATUSBAR_ICON_COLOR = "statusbar_icon_color"

    // The "icon_color_enabled" key for enable icon background color.
    const val ICON_COLOR_ENABLED = "icon_color_enabled"

    // The "large_icon_enabled" key for enable large icon.
    const val LARGE_ICON_ENABLED = "large_icon_enabled"

}
