/*
 * Declares the Quataren API calls, each answered with a QuatarenApiResponse, along with the
 * relative endpoint paths and a factory. createNetworkClient puts a DefaultHttpClient in front of
 * the base URL and passes it to QuatarenClientImpl.create, which keeps one shared client.
 */
package biz.quataren.push.android.sdk.http

import biz.quataren.push.android.sdk.models.LastKey
import biz.quataren.push.android.sdk.models.UserProperty
import org.json.JSONException

/** Generic client for the Quataren API */
interface QuatarenClient {

    /**
     * QuatarenClientImpl posts all eleven values as a single JSON object to PATH_REGISTER.
     */
    fun register(
        appKey: String,
        deviceToken: String,
        osVersion: String,
        osType: String,
        deviceType: String,
        deviceModel: String,
        deviceUUID: String,
        sdkVersion: String,
        appVersion: String,
        localeCountry: String,
        localeLanguage: String,
    ): QuatarenApiResponse

    fun updateDeviceToken(
        appKey: String,
        deviceUUID: String,
        deviceToken: String
    ): QuatarenApiResponse

    fun callback(
        appKey: String,
        deviceUUID: String,
        pushId: String,
        arrivedTime: String
    ): QuatarenApiResponse

    /**
     * pushStatus goes out as a JSON number, and nothing here limits its range.
     */
    fun changePushStatus(
        appKey: String,
        deviceUUID: String,
        pushStatus: Int
    ): QuatarenApiResponse

    /**
     * The implementation sends a GET with appKey as a URL parameter, not a JSON body.
     */
    fun getForcedUpdate(appKey: String): QuatarenApiResponse

    /**
     * If lastKey is null, the "lastKey" field is left out of the request.
     */
    fun getNotices(
        appKey: String,
        deviceUUID: String,
        lastKey: LastKey?,
    ): QuatarenApiResponse

    fun markNoticeAsRead(
        appKey: String,
        deviceUUID: String,
        messageId: Int
    ): QuatarenApiResponse

    /**
     * No other method here declares JSONException, so Java callers must handle it as a checked
     * exception.
     */
    @Throws(JSONException::class)
    fun setUserProperties(
        appKey: String,
        deviceUUID: String,
        properties: List<UserProperty>
    ): QuatarenApiResponse

    fun getConfig(appKey: String): QuatarenApiResponse
}

/**
 * Every path is relative, has no leading slash and starts with API_VERSION, so changing that
 * constant moves all endpoints at once.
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
