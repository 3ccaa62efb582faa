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

/**
 * Runs exactly one of the two callbacks. Both default to no-ops, so callers may pass only the one
 * they need.
 */
inline fun QuatarenApiResponse.on(success: (JSONObject) -> Unit = {}, failure: (Exception) -> Unit = {}) {
    if (this is QuatarenApiResponse.Failure) failure.invoke(exception)
    else if (this is QuatarenApiResponse.Success) success.invoke(jsonObject)
}

/**
 * Executes the given function [block] only when the response is [QuatarenApiResponse.Success].
 *
 * @return Same [QuatarenApiResponse] instance
 */
inline fun QuatarenApiResponse.onSuccess(block: (JSONObject) -> Unit): QuatarenApiResponse {
    // Returning the same instance lets onSuccess and onFailure be chained in either order.
    if (this is QuatarenApiResponse.Success) block(jsonObject)
    return this
}

/**
 * Executes the given function [block] only when the response is [QuatarenApiResponse.Failure].
 *
 * @return Same [QuatarenApiResponse] instance
 */
inline fun QuatarenApiResponse.onFailure(block: (Exception) -> Unit): QuatarenApiResponse {
    if (this is QuatarenApiResponse.Failure) block(exception)
    return this
}
