package unnamed

import android.content.Context
import com.google.android.gms.ads.LoadAdError

/** Logs how long a full-screen ad took to load, or why it failed. */
object AdPerformanceLogger {
    fun logAdLoadedAndShow(context: Context, attempt: Int, format: String, loadMs: Long, withLoadingDialog: Boolean) {
        AdLogger.log("[ad-perf] $format loaded in ${loadMs}ms (attempt $attempt, loading dialog $withLoadingDialog) - showing")
    }

    fun logAdLoadFailure(context: Context, attempt: Int, format: String, error: LoadAdError, loadMs: Long) {
        AdLogger.log("[ad-perf] $format failed after ${loadMs}ms (attempt $attempt): ${error.code} ${error.message}")
    }
}
