/*
 * Serializable data for one push notification, with checks over its fields: pushID -1 means no id,
 * and contentFlag "1" or "2" selects media or web push.
 */
package biz.quataren.push.android.sdk.richpush

import java.io.Serializable

data class QuatarenPushNotificationContent(
    val title: String?,
    val message: String?,
    val pushID: Int,
    val isVibrationOn: Boolean,
    val contentFlag: String?,
    val contentURL: String?,
    val urlFlag: String?,
    val x: String?,
    val y: String?,
    val z: String?,
    val w: String?,
    val cs: String?,
    internal val className: String?
): Serializable {
    fun hasTitle(): Boolean = !title.isNullOrEmpty()
    fun hasPushID(): Boolean = pushID != -1

    /**
     * Checks only urlFlag, so this can be true while contentURL is null.
     */
    fun hasUrl(): Boolean = urlFlag != null
    internal fun isWebPush(): Boolean = contentFlag == "2"
    internal fun isMediaPush(): Boolean = contentFlag == "1"

    companion object {
        private const val serialVersionUID = 1L
    }
}
