package unnamed

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.LoadAdError

/** Ad loads that failed for good go to analytics; [Tracker] decides on the retries before that. */
object AdLoadFailureReporter {
    private const val MAX_RETRIES = 3
    private const val RETRY_DELAY_MS = 5_000L

    /**
     * Logs the failure of an [adType] ad (of [adUnitId] when known) and sends "ad_load_failed" to
     * analytics.
     */
    @JvmStatic
    fun reportFailure(context: Context, adType: String, adUnitId: String?, error: LoadAdError) {
        AdLogger.log("[ads] $adType ad load failed for good: ${error.code} ${error.message}")
        AnalyticsLogger.logEvent(context, "ad_load_failed", Bundle().apply {
            putString("ad_type", adType)
            putString("ad_unit_id", adUnitId ?: "")
            putLong("error_code", error.code.toLong())
            putString("error_message", error.message)
        })
    }

    /**
     * Failed loads of one ad: up to MAX_RETRIES retries, none for an invalid request, each
     * [reload] after twice the delay of the one before (5 s, 10 s, 20 s).
     */
    class Tracker(private val reload: () -> Unit) {
        var failures = 0
            private set
        private val handler = Handler(Looper.getMainLooper())

        fun recordFailure() {
            failures++
        }

        fun shouldRetry(code: Int): Boolean =
            code != MobileAds.ERROR_CODE_INVALID_REQUEST && failures <= MAX_RETRIES

        fun retry(code: Int) {
            val delayMs = RETRY_DELAY_MS shl (failures - 1).coerceAtLeast(0)
            AdLogger.log("[ads] Load failed ($code), retry $failures in $delayMs ms")
            handler.postDelayed({ reload() }, delayMs)
        }

        /** Clears the count and drops a pending retry. */
        fun reset() {
            failures = 0
            handler.removeCallbacksAndMessages(null)
        }
    }
}
