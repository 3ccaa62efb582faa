/*
 * Declares three status values, OK, NG and KL, with no behaviour attached.
 */
package biz.quataren.push.android.sdk.models

enum class AppStatus {
    OK, NG, KL
}
