/*
 * Carries a string value for a parameter id; the internal id defaults to null.
 */
package biz.quataren.push.android.sdk.models

data class UserProperty(
    internal val id: Int? = null,
    val value: String,
    val parameterId: Int
)
