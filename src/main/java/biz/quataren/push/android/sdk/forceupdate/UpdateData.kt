/*
 * Carries the store URL and whether the user may skip the update.
 */
package biz.quataren.push.android.sdk.forceupdate

import java.io.Serializable

data class UpdateData(val storeUrl: String, val isOptional: Boolean) : Serializable {
    companion object { private const val serialVersionUID = 1L }
}
