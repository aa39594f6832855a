package unnamed

import android.app.Activity
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

/**
 * What InterstitialAdManager and RewardedAdManager share: the full-screen ad of one ad unit,
 * loaded once the ads SDK has started (AdController.holdAdLoad), kept per unit in the subclass's
 * maps for an hour, shown once. The SDK's events run as the CallbackTask kinds
 * [loadedKind] and [failedKind].
 */
abstract class FullScreenAdManager<A : FullScreenAd>(
    internal val activity: Activity,
    internal val adUnitId: String,
    private val adMap: MutableMap<String, A>,
    private val loadingMap: MutableMap<String, Boolean>,
    private val loadTimeMap: MutableMap<String, Long>,
    private val sdkLoad: (String, (A) -> Unit, (AdLoadError) -> Unit) -> Unit,
    private val loadedKind: Int,
    private val failedKind: Int
) {
    val tracker = AdLoadFailureReporter.Tracker { request() }
    internal var ad: A? = null
    internal var contentCallback: FullScreenContentCallback? = null
    private var loadCallback: InterstitialAdLoadCallback? = null
    private var loadError: LoadAdError? = null

    /** Loads the ad (a cached one of the unit comes at once); [callback] hears the outcome. */
    fun load(callback: InterstitialAdLoadCallback?) {
        loadCallback = callback
        val cached = adMap[adUnitId]
        if (cached != null && System.currentTimeMillis() - (loadTimeMap[adUnitId] ?: 0L) < MAX_AGE_MS) {
            ad = cached
            // Its events now come to this manager (it may have been loaded by one of an earlier Activity).
            cached.setAdEventCallback(eventCallback())
            notifyLoaded()
        } else if (!AdController.holdAdLoad(::request)) {
            request()
        }
    }

    protected abstract fun eventCallback(): AdEventListener

    // One load per ad unit at a time.
    private fun request() {
        if (loadingMap[adUnitId] == true) return
        loadingMap[adUnitId] = true
        sdkLoad(adUnitId, { CallbackTask(loadedKind, this, it).invoke() }, {
            loadError = it
            CallbackTask(failedKind, this, it).invoke()
        })
    }

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        contentCallback = callback
    }

    /** Shows the loaded ad; it leaves the unit's cache, and showing it again fails. */
    fun show(activity: Activity) {
        adMap.remove(adUnitId)
        ad?.show(activity)
    }

    fun notifyLoaded() {
        val callback = loadCallback ?: return
        loadCallback = null
        callback.onLoad()
    }

    /** Drops the ad; a caller waiting for the load hears that it failed. */
    fun handleFailure() {
        ad = null
        val callback = loadCallback ?: return
        loadCallback = null
        callback.onAdFailedToLoad(loadError ?: AdLoadError(MobileAds.ERROR_CODE_INTERNAL_ERROR, "No ad"))
    }

    private companion object {
        const val MAX_AGE_MS = 3_600_000L
    }
}

/** The SDK's events of a shown full-screen ad, as CallbackTask kinds and to the content callback. */
open class FullScreenEventCallback(
    private val manager: FullScreenAdManager<*>,
    private val impressionKind: Int,
    private val showFailedKind: Int
) : AdEventListener {
    override fun onAdShown() {
        manager.contentCallback?.onAdShowedFullScreenContent()
    }

    override fun onAdImpression(revenue: AdRevenue) {
        CallbackTask(impressionKind, revenue, manager).invoke()
    }

    override fun onAdDismissed() {
        manager.contentCallback?.onAdDismissedFullScreenContent()
    }

    override fun onAdFailedToShow(error: AdShowError) {
        CallbackTask(showFailedKind, error, manager).invoke()
        manager.contentCallback?.onAdFailedToShowFullScreenContent(error)
    }
}
