/*
 * Fetches the published app version for appKey and decides whether the running app is behind it.
 * check gets JSON through QuatarenClient and compares appVersion numerically with the current
 * version. It returns UpdateData with the store URL and optional flag only when the published
 * version is newer. A failed request, a missing field or a parse error yields null.
 */
package biz.quataren.push.android.sdk.forceupdate

import biz.quataren.push.android.sdk.http.QuatarenApiResponse
import biz.quataren.push.android.sdk.http.QuatarenClient
import biz.quataren.push.android.sdk.utils.Logger
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.min

class ForceUpdateManager(
    private val client: QuatarenClient,
    private val appKey: String
) {

    fun check(currentAppVersion: String): UpdateData? {
        // Get update data from the API.
        Logger.debug("強制アップデート: Checking for updates...")
        val data = getForceUpdateData(appKey) ?: return null

        // Compare the published version with the current app version.
        try {
            val newAppVersion = data.getString("appVersion")
            return if (compareVersions(newAppVersion, currentAppVersion) > 0) {
                Logger.debug("強制アップデート: Update available.")
                val storeUrl = data.getString("storeUrl")
                val isOptional = data.getBoolean("updateOptionalFlg")
                UpdateData(storeUrl, isOptional)
            } else {
                Logger.debug("強制アップデート: No update available.")
                null
            }
        } catch (e: JSONException) {
            // A missing or mistyped field in the response ends here, so check returns null.
            Logger.warn("強制アップデート: Failed to parse update data.")
        }
        return null
    }

    private fun getForceUpdateData(appKey: String): JSONObject? {
        return when (val response = client.getForcedUpdate(appKey)) {
            is QuatarenApiResponse.Success -> {
                response.jsonObject
            }
            else -> {
                Logger.warn("Failed to get force update data")
                null
            }
        }
    }

    /**
     * The result is positive when version1 is later and negative when it is earlier. It is zero
     * when they are equal or when either string is not dot-separated digits. For example, 1.10
     * against 1.9 compares 10 with 9 and returns positive.
     */
    fun compareVersions(version1: String, version2: String): Int {
        var comparisonResult = 0

        if (version1.matches("\\d+(\\.\\d+)*".toRegex()) && version2.matches("\\d+(\\.\\d+)*".toRegex())) {
            val versionTokens1 = version1.split(".")
            val versionTokens2 = version2.split(".")

            val maxLoopLength = min(versionTokens1.size, versionTokens2.size)

            for (i in 0 until maxLoopLength) {
                val version1Digit = Integer.parseInt(versionTokens1[i])
                val version2Digit = Integer.parseInt(versionTokens2[i])
                if (version1Digit != version2Digit) {
                    comparisonResult = version1Digit.compareTo(version2Digit)
                    break
                }
            }
            // Handle case where versions have different number of parts.
            // If all common parts are equal, the one with more parts is the later version.
            if (comparisonResult == 0) {
                // For example, 1.2.0 against 1.2 matches on both shared parts, then 3 parts
                // against 2 gives positive.
                comparisonResult = versionTokens1.size.compareTo(versionTokens2.size)
            }
        }

        return comparisonResult
    }

}
