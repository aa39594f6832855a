package unnamed

import android.app.Activity

/**
 * The app-open ad of the manifest's ADMOB_APP_OPEN_ID: one ad at a time, loaded once the ads SDK
 * has started (AdController.holdAdLoad), shown by showAdIfAvailable. Its events run as
 * CallbackTask kinds 1 (load failed), 2 (impression) and 3 (closed).
 */
object AppOpenAdManager {
    private const val AD_UNIT_KEY = "com.zaldeno.core.ADMOB_APP_OPEN_ID"
    // An app-open ad older than this is not shown.
    private const val MAX_AGE_MS = 4 * 3_600_000L

    @JvmStatic
    var tracker: AdLoadFailureReporter.Tracker? = null
        private set

    @JvmStatic
    var ad: FullScreenAd? = null

    @JvmStatic
    var loadTime = 0L

    @JvmStatic
    var isShowing = false

    private var isLoading = false
    // A show that waits for the running load: its activity and onAdClosed.
    private var pendingShow: Pair<Activity, (() -> Unit)?>? = null

    @JvmStatic
    fun loadAd(activity: Activity) {
        if (isLoading || isAdAvailable()) return
        val adUnitId = AppMetadata.readString(activity, AD_UNIT_KEY) ?: return
        if (AdController.holdAdLoad { loadAd(activity) }) return
        isLoading = true
        if (tracker == null) tracker = AdLoadFailureReporter.Tracker { loadAd(activity) }
        FullScreenAd.load(adUnitId, { loaded ->
            tracker?.reset()
            finishLoading()
            ad = loaded
            loadTime = System.currentTimeMillis()
            AdLogger.log("App Open ad loaded")
            pendingShow?.let {
                pendingShow = null
                showAdIfAvailable(it.first, it.second)
            }
        }, { error -> CallbackTask(1, error, activity).invoke() })
    }

    /**
     * Shows the loaded ad; [onAdClosed] runs once it is closed. While a load runs (or waits for a
     * retry), the show waits for it; with no ad (or a failed show) [onAdClosed] runs at once.
     */
    @JvmStatic
    fun showAdIfAvailable(activity: Activity, onAdClosed: (() -> Unit)?) {
        val current = ad
        if (isShowing || current == null || !isAdAvailable()) {
            val loadRunning = isLoading || (tracker?.failures ?: 0) > 0
            if (loadRunning) pendingShow = activity to onAdClosed else onAdClosed?.invoke()
            return
        }
        isShowing = true
        current.setAdEventCallback(object : AdEventListener {
            override fun onAdImpression(revenue: AdRevenue) {
                CallbackTask(2, revenue, activity).invoke()
            }

            override fun onAdDismissed() {
                CallbackTask(3, activity, onAdClosed).invoke()
            }

            override fun onAdFailedToShow(error: AdShowError) {
                AdLogger.log("App Open ad failed to show: ${error.message}")
                isShowing = false
                ad = null
                onAdClosed?.invoke()
            }
        })
        current.show(activity)
    }

    @JvmStatic
    fun finishLoading() {
        isLoading = false
    }

    /** The load failed for good: a show waiting for it goes on without an ad. */
    @JvmStatic
    fun notifyLoadFailed() {
        val waiting = pendingShow ?: return
        pendingShow = null
        waiting.second?.invoke()
    }

    private fun isAdAvailable() = ad != null && System.currentTimeMillis() - loadTime < MAX_AGE_MS
}
