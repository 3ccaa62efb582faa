/*
 * Schedules a job that carries a push notification's content as extras and, when the system runs
 * it, rebuilds that content and hands it to RichPushJobProcess. The job waits at least one second,
 * runs within ten seconds, and needs any network.
 */
package biz.quataren.push.android.sdk.richpush

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import biz.quataren.push.android.sdk.toPersistableBundle
import biz.quataren.push.android.sdk.toPushNotificationContent

class RichPushJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val extras = params.extras
        val content = extras.toPushNotificationContent()
        // The !! throws if the extras cannot be turned back into notification content.
        RichPushJobProcess(applicationContext, content!!, this, params).start()
        // Returning true keeps the job active after this method returns, until jobFinished is
        // called.
        return true
    }

    /**
     * Returning false means a job stopped by the system is not rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        fun start(context: Context, notificationContent: QuatarenPushNotificationContent) {
            // The job id is the push id, so a pending job for an earlier notification stays, and
            // only a job for the same push is replaced.
            ComponentName(context, RichPushJobService::class.java).apply {
                (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
                    .schedule(
                        JobInfo.Builder(notificationContent.pushID, this)
                            .setMinimumLatency(1000)
                            .setOverrideDeadline(10000)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setExtras(notificationContent.toPersistableBundle())
                            .build()
                    )
            }
        }
    }

}
