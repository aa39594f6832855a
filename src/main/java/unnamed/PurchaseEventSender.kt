/*
 * send posts the event on Dispatchers.IO, then, back on the scope's dispatcher, either marks it
 * sent and logs an analytics "purchase" event or marks it failed. post authorizes with the stored
 * bearer token and sends the payload as JSON to the backend through the shared OkHttpClient.
 */
package unnamed

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/** Sends one stored purchase event to the backend and to analytics; marks it sent or due again later. */
class PurchaseEventSender(private val context: Context, private val analytics: FirebaseAnalytics) {

    fun send(scope: CoroutineScope, event: Subscription.PurchaseEvent): Job = scope.launch {
        if (withContext(Dispatchers.IO) { post(event) }) {
            Subscription.markSent(context, event.id)
            // Analytics is logged only after the backend accepted the event.
            analytics.logEvent("purchase", AnalyticsLogger.toBundle(event.payload))
        } else {
            Subscription.markFailed(context, event.id)
        }
    }

    // True when the backend took the event; nothing is sent without a stored token.
    private fun post(event: Subscription.PurchaseEvent): Boolean {
        val token = Prefs.getString("bearer_token", "")
        // A missing or empty token counts as failure, so the event is marked failed without a
        // request.
        if (token.isNullOrEmpty()) return false
        val request = Request.Builder()
            .url(ServerConfig.getBaseUrl(context) + "/api/purchases/events")
            .header("User-Agent", UserAgentProvider.getUserAgent(context))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .post(event.payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            // use closes the response; any 2xx code counts as success.
            HttpClientProvider.getClient().newCall(request).execute().use {
                AdLogger.info("Purchase event ${event.id} upload: ${it.code}")
                it.isSuccessful
            }
        } catch (e: IOException) {
            AdLogger.info("Purchase event ${event.id} upload failed: ${e.message}")
            false
        }
    }
}
