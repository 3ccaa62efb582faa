/*
 * Maps one notice JSON object onto an immutable record whose fields Java code reads directly.
 */
package biz.quataren.push.android.sdk.models

import org.json.JSONException
import org.json.JSONObject

data class Notice(
    @JvmField val messageId: Int,
    @JvmField val pushBody: String,
    @JvmField val pushTitle: String,
    @JvmField val readStatus: Boolean,
    @JvmField val timestamp: Int,
    @JvmField val url: String,
    @JvmField val userUUID: String
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(jsonObject: JSONObject): Notice {
            // Every key except url is required and must have the matching type, or a JSONException
            // is thrown; a missing url does not throw.
            return Notice(
                messageId = jsonObject.getInt("message_id"),
                pushBody = jsonObject.getString("push_body"),
                pushTitle = jsonObject.getString("push_title"),
                readStatus = jsonObject.getBoolean("read_status"),
                timestamp = jsonObject.getInt("timestamp"),
                url = jsonObject.optString("url"),
                userUUID = jsonObject.getString("user_uuid")
            )
        }
    }
}
