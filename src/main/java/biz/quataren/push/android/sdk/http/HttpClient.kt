/*
 * Declares a client bound to a base URL that sends JSON POST and parameterised GET requests to
 * paths under it.
 */
package biz.quataren.push.android.sdk.http

import org.json.JSONObject

/**
 * HTTPリクエストを送信するための基本インターフェース。
 */
internal interface HttpClient {
    val baseUrl: String
    fun post(path: String, payload: JSONObject): QuatarenApiResponse
    fun get(path: String, params: List<URLParam>): QuatarenApiResponse
}
