/*
 * Sends warnings and debug messages to android.util.Log under one tag, dropping all of them unless
 * allowLogOutput is set to true; it starts false.
 */
package biz.quataren.push.android.sdk.utils

import android.util.Log

internal object Logger {

    var allowLogOutput = false

    fun warn(msg: String, t: Throwable? = null) {
        if (allowLogOutput) {
            Log.w(TAG, msg, t)
        }
    }

    fun debug(msg: String) {
        if (allowLogOutput) {
            Log.d(TAG, msg)
        }
    }
}

private const val TAG = "Quataren_Push_SDK"
