package biz.quataren.push.android.sdk.http

import org.json.JSONObject

/** Generic response from Quataren network Apis */
sealed interface QuatarenApiResponse {
    /**
     * Only two cases exist, so callers branching on Success or Failure cover every response.
     */
    data class Success(val jsonObject: JSONObject) : QuatarenApiResponse
    data class Failure(val exception: Exception) : QuatarenApiResponse
}
