/*
 * A listener that is told whether a push status change succeeded or failed, along with the status.
 */
package biz.quataren.push.android.sdk

import java.util.EventListener

interface ChangePushStatusListener : EventListener {
    fun changeStatusSucceeded(nowStatus: Boolean)

    fun changeStatusFailed(nowStatus: Boolean)
}
