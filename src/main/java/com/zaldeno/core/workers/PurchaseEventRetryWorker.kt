/*
 * Retries sending stored purchase events, checking again every 15 minutes while any remain
 * pending. Each run fetches the events Subscription reports as ready and hands each one to a
 * PurchaseEventSender along with a main-thread coroutine scope. It then reschedules itself through
 * scheduleRetryWork if Subscription still reports pending events. scheduleRetryWork keeps a single
 * unique job with REPLACE, so every call restarts the 15-minute delay, and cancelRetryWork removes
 * that job.
 */
package com.zaldeno.core.workers

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.TimeUnit
import unnamed.AdLogger
import unnamed.PurchaseEventSender
import unnamed.Subscription

class PurchaseEventRetryWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            AdLogger.debug("PurchaseEventRetryWorker: Checking for events ready to retry")
            val events = Subscription.getEventsReadyForRetry(applicationContext)
            if (events.isNotEmpty()) {
                AdLogger.info("PurchaseEventRetryWorker: Processing ${events.size} events ready for retry")
                val firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
                val sender = PurchaseEventSender(applicationContext, firebaseAnalytics)
                // A new scope is made for each run and is never cancelled here. Its SupervisorJob
                // keeps one failing child coroutine from cancelling the others.
                val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
                for (event in events) {
                    sender.send(coroutineScope, event)
                }
            } else {
                AdLogger.debug("PurchaseEventRetryWorker: No events ready for retry")
            }

            // Reschedule while events are still pending
            val remainingEvents = Subscription.getPendingEvents(applicationContext)
            // When nothing is pending, no next run is scheduled, and the chain stops until
            // scheduleRetryWork is called again.
            if (remainingEvents.isNotEmpty()) {
                scheduleRetryWork(applicationContext)
            }

            Result.success()
        } catch (e: Exception) {
            Log.e("XYZ (ExampleWorks)", "PurchaseEventRetryWorker failed", e)
            // A new run is scheduled even after an exception, so one failed run does not end the
            // retry chain. Returning failure marks only this run.
            scheduleRetryWork(applicationContext)
            Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "purchase_event_retry_work"
        private const val RETRY_CHECK_INTERVAL_MINUTES = 15L

        fun scheduleRetryWork(context: Context) {
            try {
                // Defensive check: ensure app data directory exists
                if (context.filesDir == null || !context.filesDir.exists()) {
                    Log.w("XYZ (ExampleWorks)", "App data directory not ready, postponing WorkManager scheduling")
                    // The check is retried every 30 seconds on the main looper, with no limit on
                    // attempts, until the directory exists.
                    Handler(Looper.getMainLooper()).postDelayed({
                        scheduleRetryWork(context)
                    }, 30000)
                    return
                }

                val request = OneTimeWorkRequest.Builder(PurchaseEventRetryWorker::class.java)
                    .setInitialDelay(RETRY_CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES)
                    .build()

                WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                        WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                        request
                    )
                AdLogger.debug("Scheduled purchase event retry work for ${RETRY_CHECK_INTERVAL_MINUTES}m")
            } catch (e: Exception) {
                Log.e("XYZ (ExampleWorks)", "Failed to schedule retry work", e)

                // If the error mentions database or null, schedule a retry after a delay
                if (e.message?.contains("database") == true || e.message?.contains("null") == true) {
                    AdLogger.debug("Retrying WorkManager scheduling due to database/null error")
                    Handler(Looper.getMainLooper()).postDelayed({
                        scheduleRetryWork(context)
                    }, 5000) // 5 seconds delay
                }
            }
        }

        /**
         * Any exception from cancelling is logged and swallowed, so callers never see it.
         */
        fun cancelRetryWork(context: Context) {
            try {
                WorkManager.getInstance(context)
                    .cancelUniqueWork(WORK_NAME)
                AdLogger.debug("Cancelled purchase event retry work")
            } catch (e: Exception) {
                Log.e("XYZ (ExampleWorks)", "Failed to cancel retry work", e)
            }
        }
    }
}
