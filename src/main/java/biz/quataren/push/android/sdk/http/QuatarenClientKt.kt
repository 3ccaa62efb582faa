@file:JvmName("QuatarenClientKt")

package biz.quataren.push.android.sdk.http

/**
 * Every path below is built from this prefix. The paths have no leading slash, while the default
 * baseUrl ends with one.
 */
internal const val API_VERSION = "v1"
internal const val PATH_SET_PROPERTIES = "$API_VERSION/sdk/setParameter"
internal const val PATH_REGISTER = "$API_VERSION/sdk/regist"
internal const val PATH_UPDATE_TOKEN = "$API_VERSION/sdk/changeDeviceToken"
internal const val PATH_CALLBACK = "$API_VERSION/sdk/callback"
internal const val PATH_CHANGE_PUSH_STATUS = "$API_VERSION/sdk/changePushStatus"
internal const val PATH_FORCED_UPDATE = "$API_VERSION/sdk/forcedUpdate"
internal const val PATH_GET_NOTICES = "$API_VERSION/sdk/getNotices"
internal const val PATH_SET_NOTICE_READ = "$API_VERSION/sdk/setNoticeRead"
internal const val PATH_GET_CONFIG = "$API_VERSION/sdk/getConfig"

/**
 * Creates and configures an [QuatarenClient].
 *
 * @param baseUrl The base URL of the Quataren API.
 *                Defaults to "https://prod-api.push-sdk.example/".
 * @return An instance of [QuatarenClient].
 */
fun createNetworkClient(baseUrl: String = "https://prod-api.push-sdk.example/"): QuatarenClient {
    // Because QuatarenClientImpl.create caches its first instance, only the first call's baseUrl
    // takes effect. Later calls build a DefaultHttpClient that is discarded.
    val httpClient = DefaultHttpClient(baseUrl = baseUrl)
    return QuatarenClientImpl.create(httpClient)
}
