package unnamed

import android.app.Activity
import android.os.Bundle

/** Ad revenue to analytics. */
object AdAnalytics {
    /** Sends "ad_impression" with the ad [format], [value] in whole units of [currency]. */
    @JvmStatic
    fun logAdRevenue(activity: Activity, format: String, value: Double, currency: String) {
        AnalyticsLogger.logEvent(activity, "ad_impression", Bundle().apply {
            putString("ad_format", format)
            putDouble("value", value)
            putString("currency", currency)
        })
    }
}
