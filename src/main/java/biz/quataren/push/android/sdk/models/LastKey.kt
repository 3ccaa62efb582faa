/*
 * Holds a paging key made of a message id and a user UUID, and converts it to and from JSON with
 * each value wrapped in a one-field object.
 */
package biz.quataren.push.android.sdk.models

import org.json.JSONException
import org.json.JSONObject

data class LastKey(
    val messageId: String,
    val userUUID: String
) {
    @Throws(JSONException::class)
    internal fun toJson(): JSONObject {
        return JSONObject().apply {
            // For example, "12" and "u1" become {"message_id":{"N":"12"},"user_uuid":{"S":"u1"}},
            // the same shape fromJson reads back.
            put("message_id", JSONObject().put("N", messageId))
            put("user_uuid", JSONObject().put("S", userUUID))
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(jsonObject: JSONObject): LastKey {
            return LastKey(
                messageId = jsonObject.getJSONObject("message_id").getString("N"),
                userUUID = jsonObject.getJSONObject("user_uuid").getString("S")
            )
        }
    }
}
