/*
 * A listener that receives a message list with its total count, or a failure.
 */
package biz.quataren.push.android.sdk

import java.util.EventListener

interface MessagesAPIListener : EventListener {
    fun onSuccess(result: List<Map<String, Any?>>?, total: Int)

    fun onFailure()
}
