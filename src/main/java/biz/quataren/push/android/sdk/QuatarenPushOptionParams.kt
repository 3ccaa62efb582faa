/*
 * Holds optional notification icon settings, and each check reports whether its field was set.
 */
package biz.quataren.push.android.sdk

data class QuatarenPushOptionParams(
    // リソースファイルのID
    var largeIcon: Int? = null,
    // ARGB
    var pushIconColor: Int? = null,
) {
    fun isLargeIconSpecified(): Boolean {
        return largeIcon != null
    }

    fun isPushIconColorSpecified(): Boolean {
        return pushIconColor != null
    }
}
