/*
 * Runs the in-app review flow in two asynchronous steps: requestReviewFlow obtains review info,
 * and only when that task succeeds is its result passed to launchReviewFlow with the given
 * activity; a failed request is logged and nothing is launched.
 */
package biz.quataren.push.android.sdk.storereview

import android.app.Activity
import biz.quataren.push.android.sdk.utils.Logger
import com.google.android.play.core.review.ReviewManager

internal class StoreReview(
    private val reviewManager: ReviewManager
    ) {

    fun request(activity: Activity) {
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { requestTask ->
            if (requestTask.isSuccessful) {
                reviewManager.launchReviewFlow(activity, requestTask.result)
                    .addOnCompleteListener {
                        Logger.debug("Store review is requested.")
                    }
            } else {
                Logger.warn("Failed to request an app review.", requestTask.exception)
            }
        }
    }
}
