/*
 * Parses a notice-list reply: each element of the data array becomes a Notice, an optional lastKey
 * object becomes a LastKey, and message is read as text.
 */
package biz.quataren.push.android.sdk.models

import org.json.JSONObject

data class GetNoticeResponse(
    val notices: List<Notice>,
    val lastKey: LastKey?,
    val message: String
) {
    companion object {
        fun fromJson(jsonObject: JSONObject): GetNoticeResponse {
            val noticeList = mutableListOf<Notice>()
            // A missing data array gives an empty list, while an element that fails Notice parsing
            // throws JSONException.
            jsonObject.optJSONArray("data")?.let { jsonArray ->
                for (i in 0 until jsonArray.length()) {
                    val noticeJson = jsonArray.getJSONObject(i)
                    noticeList.add(Notice.fromJson(noticeJson))
                }
            }
            // An absent lastKey leaves it null.
            val lastKeyJson = jsonObject.optJSONObject("lastKey")
            val lastKey = lastKeyJson?.let { LastKey.fromJson(it) }

            return GetNoticeResponse(
                notices = noticeList,
                lastKey = lastKey,
                message = jsonObject.optString("message")
            )
        }
    }
}
