package biz.quataren.push.android.sdk.serialization

import org.json.JSONObject

/**
 * Represents a serializer that can convert a JSON object
 * into a Kotlin object and vice versa.
 */
interface Serializer<T> {

    fun serialize(obj: T): JSONObject

    /**
     * Returns null when the JSON cannot be read into a T.
     */
    fun deserialize(jsonObject: JSONObject): T?
}
