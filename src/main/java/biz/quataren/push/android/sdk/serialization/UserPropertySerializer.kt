/*
 * Converts a UserProperty to and from a JSONObject using the three private key constants at the
 * end of the file. serialize always returns an object, which is left partly filled if a put
 * throws. deserialize returns null and logs a warning when a required key is missing or has the
 * wrong type.
 */
package biz.quataren.push.android.sdk.serialization

import biz.quataren.push.android.sdk.models.UserProperty
import biz.quataren.push.android.sdk.utils.Logger
import org.json.JSONException
import org.json.JSONObject

internal object UserPropertySerializer : Serializer<UserProperty> {

    override fun serialize(obj: UserProperty): JSONObject {
        val jsonObject = JSONObject()

        try {
            // The id key is left out when id is null, and deserialize then maps the missing key
            // back to null.
            if (obj.id != null) {
                jsonObject.put(ID, obj.id)
            }
            jsonObject.put(PARAM_ID, obj.parameterId)
            jsonObject.put(VALUE, obj.value)
        } catch (e: JSONException) {
            Logger.warn("Failed to serialize UserProperty", e)
        }

        return jsonObject
    }

    override fun deserialize(jsonObject: JSONObject): UserProperty? {
        return try {
            // optInt returns -111 when the key is absent or not numeric, so both cases give a null
            // id; a stored id of exactly -111 is also read back as null.
            val idAsInt = jsonObject.optInt(ID, -111)
            val id = if (idAsInt == -111) null else idAsInt
            val paramId = jsonObject.getInt(PARAM_ID)
            val value = jsonObject.getString(VALUE)

            UserProperty(
                id = id,
                value = value,
                parameterId = paramId
            )
        } catch (e: JSONException) {
            Logger.warn("Failed to deserialize UserProperty", e)
            null
        }
    }
}

private const val ID = "id"

private const val VALUE = "value"

private const val PARAM_ID = "client_application_parameter_id"
