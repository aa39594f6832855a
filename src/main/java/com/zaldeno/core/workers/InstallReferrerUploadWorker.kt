/*
 * Sends the install referrer string, passed in the worker's input data, to the server's
 * /api/users/referrer endpoint as an authorized JSON POST. doWork reads the referrer and the
 * stored bearer token, and fails if either is missing or empty. Otherwise it hands both to
 * sendReferrer, whose blocking HTTP call runs on Dispatchers.IO.
 */
package com.zaldeno.core.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import unnamed.AdLogger
import unnamed.HttpClientProvider
import unnamed.PreferenceStore
import unnamed.ServerConfig
import unnamed.UserAgentProvider

class InstallReferrerUploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val referrer = inputData.getString(DATA_REFERRER)
        val token = PreferenceStore.getString("bearer_token", "")
        // Result.failure is final, because WorkManager does not rerun a failed job. A token stored
        // later therefore will not revive this request.
        if (referrer.isNullOrEmpty() || token.isNullOrEmpty()) return@withContext Result.failure()
        // The status code is ignored; any completed HTTP response counts as success, and a network
        // error asks for a retry with the caller's backoff.
        try {
            sendReferrer(referrer, token)
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }

    // Returns the HTTP status code of the upload.
    private fun sendReferrer(referrer: String, token: String): Int {

        val builder = Request.Builder()
            .url(ServerConfig.getBaseUrl(applicationContext) + "/api/users/referrer")
            .header("User-Agent", UserAgentProvider.getUserAgent(applicationContext))
            .header("Referer", "https://localhost/")
            .header("X-requested-with", applicationContext.packageName)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")

        val body = JSONObject()
        body.put(DATA_REFERRER, referrer)
        val fullBody = body.toString()

        builder.post(fullBody.toRequestBody("application/json".toMediaType()))

        // A thrown network exception propagates to doWork; use closes the response otherwise.
        return HttpClientProvider.getClient().newCall(builder.build()).execute().use {
            val code = it.code
            AdLogger.info("Install referrer upload: $code")
            code
        }
    }

    companion object {

        private const val WORK_NAME = "install_referrer_upload"

        /**
         * This is both the input data key the caller must set and the JSON field name, so the body
         * is a single referrer field holding the given value.
         */
        private const val DATA_REFERRER = "referrer"
    }
}
