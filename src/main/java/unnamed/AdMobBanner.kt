package unnamed

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * A banner of [adUnitId] shown in [container], small (320x50) or medium (300x250). load() waits
 * until the ads SDK has started (AdController.holdAdLoad); the events run as CallbackTask kinds 4
 * (loaded), 5 (load failed) and 6 (impression).
 */
class AdMobBanner(
    private val activity: Activity,
    private val adUnitId: String,
    private val container: ViewGroup,
    private val small: Boolean = true
) {
    private val tracker = AdLoadFailureReporter.Tracker { load() }
    private var bannerAd: BannerAdHandle? = null
    private var adView: View? = null
    private var isLoading = false
    private var isLoaded = false
    private var loadTime = 0L
    private val label get() = if (small) "small banner" else "medium banner"

    fun load() {
        if (isLoading || AdController.holdAdLoad { load() }) return
        isLoading = true
        BannerAdHandle.load(adUnitId, { CallbackTask(4, this, it).invoke() }, { CallbackTask(5, this, it).invoke() })
    }

    /** Puts the loaded banner's view into the container. */
    fun notifyLoaded() {
        container.removeAllViews()
        container.addView(adView)
        container.visibility = View.VISIBLE
    }

    /** The banner failed for good: its container goes away. */
    fun notifyLoadFailed(code: Int) {
        AdLogger.log("AdMob $label hidden after error $code")
        container.visibility = View.GONE
    }

    companion object {
        @JvmStatic fun getTracker(banner: AdMobBanner) = banner.tracker
        @JvmStatic fun getActivity(banner: AdMobBanner) = banner.activity
        @JvmStatic fun getLabel(banner: AdMobBanner) = banner.label
        @JvmStatic fun isSmall(banner: AdMobBanner) = banner.small
        @JvmStatic fun setBannerAd(banner: AdMobBanner, ad: BannerAdHandle) { banner.bannerAd = ad }
        @JvmStatic fun setAdView(banner: AdMobBanner, view: View) { banner.adView = view }
        @JvmStatic fun setLoaded(banner: AdMobBanner, loaded: Boolean) { banner.isLoaded = loaded }
        @JvmStatic fun finishLoading(banner: AdMobBanner) { banner.isLoading = false }
        @JvmStatic fun setLoadTime(banner: AdMobBanner, time: Long) { banner.loadTime = time }
    }
}
