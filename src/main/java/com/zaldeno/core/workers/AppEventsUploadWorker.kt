/*
 * Uploads app analytics events to the server's /api/events endpoint as a WorkManager job.
 * enqueueIfIdle schedules a unique one-time job, with exponential backoff from one minute and a
 * required network connection, unless an upload is already running. doWork calls uploadEvents,
 * which raises a shared uploading flag around sendEvents so that enqueue requests are ignored in
 * the meantime. sendEvents posts an authorized JSON body holding a sent_at timestamp and an events
 * array, and returns the status code.
 */
package com.zaldeno.core.workers

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AdLogger
import unnamed.HttpClientProvider
import unnamed.PreferenceStore
import unnamed.ServerConfig
import unnamed.UserAgentProvider

/**
 * doWork returns success whatever status code the upload yields; a network error asks for a retry
 * with backoff, and any other thrown exception ends it otherwise.
 */
class AppEventsUploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            uploadEvents()
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }

    private suspend fun uploadEvents(): Int = withContext(Dispatchers.IO) {
        // The flag lives in the companion, so every worker instance shares it and enqueueIfIdle
        // reads it. The finally block clears it even when sendEvents throws; without that, every
        // later enqueueIfIdle call would be skipped.
        uploading.set(true)
        try {
            sendEvents(JSONArray())
        } finally {
            uploading.set(false)
        }
    }

    // Returns the HTTP status code, or NOT_REGISTERED when no bearer token is stored.
    private fun sendEvents(array: JSONArray): Int {
        val token = PreferenceStore.getString("bearer_token", "")
        // No request is made without a token, and doWork ignores the returned NOT_REGISTERED, so
        // the job still ends in success.
        if (token.isNullOrEmpty()) return NOT_REGISTERED
        val builder = Request.Builder()
            .url(ServerConfig.getBaseUrl(applicationContext) + "/api/events")
            .header("User-Agent", UserAgentProvider.getUserAgent(applicationContext))
            .header("Referer", "https://localhost/")
            .header("X-requested-with", applicationContext.packageName)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")

        val body = JSONObject()
            .put("sent_at", System.currentTimeMillis())
            .put("events", array)
            .toString()

        builder.post(body.toRequestBody("application/json".toMediaType()))

        // execute blocks the calling thread, which is why the callers switch to Dispatchers.IO.
        // use closes the response after the code is read, and a network IOException propagates up
        // to doWork.
        return HttpClientProvider.getClient().newCall(builder.build()).execute().use {
            val code = it.code
            AdLogger.info("App events upload of ${array.length()} events: $code")
            code
        }
    }

    companion object {

        private const val WORK_NAME = "app_events_upload"
        private val uploading = AtomicBoolean(false)
        private const val SEND_AFTER_MINUTES = 5L

        /**
         * Any exception from building or enqueuing the request is logged and swallowed, so callers
         * never see a scheduling failure.
         */
        private fun enqueue(context: Context, policy: ExistingWorkPolicy, delayMinutes: Long) {
            try {
                val request = OneTimeWorkRequest.Builder(AppEventsUploadWorker::class.java)
                    .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()

                WorkManager.getInstance(context)
                    .enqueueUniqueWork(WORK_NAME, policy, request)
            } catch (e: Exception) {
                Log.e("XYZ (ExampleWorks)", "Failed to schedule app events upload", e)
            }
        }

        fun enqueueIfIdle(context: Context) {
            // Returns without scheduling while an upload is in progress. A delay of 0 lets the job
            // start as soon as the network constraint is met.
            if (uploading.get()) return
            // REPLACE restarts any already scheduled upload.
            enqueue(context, ExistingWorkPolicy.REPLACE, 0)
        }

        /**
         * This value is negative, so it cannot be mistaken for a real HTTP status code.
         */
        const val NOT_REGISTERED = -1
    }
}
