package biz.quataren.push.android.sdk.http

import biz.quataren.push.android.sdk.models.LastKey
import biz.quataren.push.android.sdk.models.UserProperty
import org.json.JSONException

/** Generic client for the Quataren API */
interface QuatarenClient {

    /**
     * The parameters are all plain strings, so argument order is not checked by type. Named
     * arguments avoid swapping them.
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

    fun changePushStatus(
        appKey: String,
        deviceUUID: String,
        pushStatus: Int
    ): QuatarenApiResponse

    fun getForcedUpdate(appKey: String): QuatarenApiResponse

    /**
     * A null lastKey asks for notices without a paging key.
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
     * The JSONException must be declared here too, so Java callers can catch the exception the
     * implementation declares.
     */
    @Throws(JSONException::class)
    fun setUserProperties(
        appKey: String,
        deviceUUID: String,
        properties: List<UserProperty>
    ): QuatarenApiResponse

    fun getConfig(appKey: String): QuatarenApiResponse
}
