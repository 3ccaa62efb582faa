/*
 * Builds each QuatarenClient request and passes it to the wrapped HttpClient. Most methods put
 * appKey and deviceUUID into a JSONObject and post it to a PATH_ constant. getForcedUpdate and
 * getConfig instead send a GET with appKey as a URL parameter. The constructor is private, so an
 * instance comes only from the companion's create. create keeps a single instance, so every caller
 * shares the HttpClient passed in first.
 */
package biz.quataren.push.android.sdk.http

import biz.quataren.push.android.sdk.models.LastKey
import biz.quataren.push.android.sdk.models.UserProperty
import biz.quataren.push.android.sdk.serialization.UserPropertySerializer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Network client to interact with the Api */
internal class QuatarenClientImpl private constructor(private val httpClient: HttpClient) :
    QuatarenClient {

    @Throws(JSONException::class)
    override fun setUserProperties(
        appKey: String,
        deviceUUID: String,
        properties: List<UserProperty>
    ): QuatarenApiResponse {
        // Each property's value is sent under "parameter" instead of "value"
        val array = JSONArray()
        // Example: a serialized property whose value is "gold" is sent with "parameter":"gold" and
        // no "value" key, and the other serialized fields stay as they are. An empty list sends
        // "data" as an empty array.
        properties.forEach {
            val json = UserPropertySerializer.serialize(it).apply {
                remove("value")
                put("parameter", it.value)
            }
            array.put(json)
        }
        val json = JSONObject().apply {
            put("appKey", appKey)
            put("deviceUUID", deviceUUID)
            put("data", array)
        }
        return httpClient.post(PATH_SET_PROPERTIES, json)
    }

    override fun register(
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
        localeLanguage: String
    ): QuatarenApiResponse {
        val json = JSONObject().apply {
            put("appKey", appKey)
            put("deviceToken", deviceToken)
            // The JSON keys are the wire names as written, with mixed casing such as "OSVersion"
            // next to "osType". Renaming a Kotlin parameter does not change them.
            put("OSVersion", osVersion)
            put("osType", osType)
            put("deviceType", deviceType)
            put("deviceUUID", deviceUUID)
            put("sdkVersion", sdkVersion)
            put("appVersion", appVersion)
            put("localeCountry", localeCountry)
            put("localeLanguage", localeLanguage)
            put("deviceModel", deviceModel)
        }
        return httpClient.post(PATH_REGISTER, json)
    }

    override fun updateDeviceToken(
        appKey: String,
        deviceUUID: String,
        deviceToken: String
    ): QuatarenApiResponse {
        val json = JSONObject().apply {
            put("appKey", appKey)
            put("deviceToken", deviceToken)
            put("deviceUUID", deviceUUID)
        }
        // Only the token and the two identifying keys are sent, none of the other fields given at
        // register.
        return httpClient.post(PATH_UPDATE_TOKEN, json)
    }

    override fun callback(
        appKey: String,
        deviceUUID: String,
        pushId: String,
        arrivedTime: String
    ): QuatarenApiResponse {
        val json = JSONObject().apply {
            put("appKey", appKey)
            put("deviceUUID", deviceUUID)
            // The key is "pushID" with a capital ID, unlike the Kotlin parameter name.
            put("pushID", pushId)
            // arrivedTime is passed through as given, with no parsing or format check.
            put("arrivedTime", arrivedTime)
        }
        return httpClient.post(PATH_CALLBACK, json)
    }

    override fun changePushStatus(
        appKey: String,
        deviceUUID: String,
        pushStatus: Int
    ): QuatarenApiResponse {
        val json = JSONObject().apply {
            put("appKey", appKey)
            put("deviceUUID", deviceUUID)
            put("pushStatus", pushStatus)
        }
        return httpClient.post(PATH_CHANGE_PUSH_STATUS, json)
    }

    override fun getForcedUpdate(appKey: String): QuatarenApiResponse {
        // appKey travels as a URL parameter because this call uses GET, not a JSON body.
        val params = listOf(URLParam("appKey", appKey))
        return httpClient.get(PATH_FORCED_UPDATE, params)
    }

    override fun getNotices(
        appKey: String,
        deviceUUID: String,
        lastKey: LastKey?
    ): QuatarenApiResponse {
        val json = JSONObject().apply {
            put("appKey", appKey)
            put("deviceUUID", deviceUUID)
            // lastKey is added only when it is non-null. putOpt also skips the key if toJson()
            // returns null.
            lastKey?.let { putOpt("lastKey", it.toJson()) }
        }
        return httpClient.post(PATH_GET_NOTICES, json)
    }

    override fun markNoticeAsRead(
        appKey: String,
        deviceUUID: String,
        messageId: Int
    ): QuatarenApiResponse {
        val json = JSONObject().apply {
            put("appKey", appKey)
            put("deviceUUID", deviceUUID)
            // The key is "messageID" with a capital ID, and the value is sent as a JSON number.
            put("messageID", messageId)
        }
        return httpClient.post(PATH_SET_NOTICE_READ, json)
    }

    override fun getConfig(appKey: String): QuatarenApiResponse {
        val params = listOf(URLParam("appKey", appKey))
        return httpClient.get(PATH_GET_CONFIG, params)
    }

    companion object {
        @Volatile
        private var instance: QuatarenClient? = null

        @JvmStatic
        fun create(httpClient: HttpClient): QuatarenClient {
            // The first check skips the lock once an instance exists. The second check, inside
            // synchronized, stops two threads that both saw null from each building a client. Any
            // httpClient passed after the first is ignored.
            return instance ?: synchronized(this) {
                instance ?: QuatarenClientImpl(httpClient).also { instance = it }
            }
        }
    }
}
