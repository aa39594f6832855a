package com.zaldeno.core.webapp

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.zaldeno.core.workers.AppEventsUploadWorker
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.AdLogger
import unnamed.AnalyticsLogger
import unnamed.Prefs
import unnamed.PurchaseHost
import unnamed.WebAppTask

/**
 * The bridge the app's WebView offers the page (as "Android"). Page calls arrive on the WebView's
 * bridge thread; work on the WebView is posted to the UI thread. Answers reach the page through
 * its window.handleBasResponse({what, data} or {what, error}).
 */
class WebAppInterface(private val activity: FragmentActivity, private val webView: WebView) {

    @JavascriptInterface
    fun startRecording() = StartRecordingLambda(this).run()

    /** Buys a plan; the page gets the "subscribe" result or error event. The activity is the PurchaseHost. */
    @JavascriptInterface
    fun subscribe(productId: String, planId: String, offerId: String, paywallId: String, variantId: String) {
        activity.lifecycleScope.launch {
            SubscribeLambda(productId, planId, offerId, paywallId, variantId, activity as PurchaseHost, this@WebAppInterface)()
        }
    }

    @JavascriptInterface
    fun updateStatus(value: Int) = post(value, 0)

    @JavascriptInterface
    fun refreshContent(value: Int) = post(value, 1)

    @JavascriptInterface
    fun clearState(value: Int) = post(value, 2)

    private fun post(value: Int, kind: Int) {
        activity.runOnUiThread(WebAppTask(this, value, kind))
    }

    /** Logs the event to analytics and queues the app events upload. */
    fun logEvent(name: String, params: JSONObject) {
        AnalyticsLogger.logEvent(activity, name, AnalyticsLogger.toBundle(params))
        AppEventsUploadWorker.enqueueIfIdle(activity)
    }

    /** Stores the entitlement a purchase result carries (read by AdController.isEntitled). */
    fun applySubscription(json: JSONObject, analyticsParams: JSONObject) {
        Prefs.putBoolean("is_entitled", json.optBoolean("is_entitled"))
        val until = json.optString("entitled_valid_until")
        if (until.isEmpty()) Prefs.remove("entitled_valid_until") else Prefs.putString("entitled_valid_until", until)
        AdLogger.info("Subscription applied, entitled until $until")
        logEvent("subscribe_success", analyticsParams)
    }

    fun logSubscribeError(throwable: Throwable, analyticsParams: JSONObject) {
        AdLogger.info("Subscribe failed: ${throwable.message}")
        logEvent("subscribe_error", JSONObject(analyticsParams.toString()).put("error", throwable.message ?: throwable.toString()))
    }

    fun postEvent(what: String, data: String) = deliver(JSONObject().put("what", what).put("data", data))

    fun sendErrorEvent(what: String, ex: Throwable) =
        deliver(JSONObject().put("what", what).put("error", ex.message ?: ex.toString()))

    private fun deliver(message: JSONObject) {
        activity.runOnUiThread { webView.evaluateJavascript("window.handleBasResponse($message)", null) }
    }

    companion object {
        /** Keeps the screen on while the page's status is non-zero (e.g. while it records). */
        @JvmStatic
        fun updateStatus(webApp: WebAppInterface, value: Int) {
            webApp.webView.keepScreenOn = value != 0
        }

        /** Reloads the page. */
        @JvmStatic
        fun refreshContent(webApp: WebAppInterface, value: Int) {
            webApp.webView.reload()
        }

        /** Clears the WebView's cache (with its disk files when value is non-zero) and its history. */
        @JvmStatic
        fun clearState(webApp: WebAppInterface, value: Int) {
            webApp.webView.clearCache(value != 0)
            webApp.webView.clearHistory()
        }
    }
}
