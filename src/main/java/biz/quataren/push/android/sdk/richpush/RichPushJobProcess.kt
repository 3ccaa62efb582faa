/*
 * Adapts RichPushProcess to a JobService: on stopping, it also reports the job finished to the
 * JobService, without rescheduling, using the JobParameters kept at construction.
 */
package biz.quataren.push.android.sdk.richpush

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context

internal class RichPushJobProcess(
    applicationContext: Context,
    notificationContent: QuatarenPushNotificationContent,
    service: JobService,
    private val jobParams: JobParameters
): RichPushProcess(applicationContext, notificationContent, service) {

    override fun stopSelf() {
        super.stopSelf()
        (service as JobService).jobFinished(jobParams, false)
    }
}
