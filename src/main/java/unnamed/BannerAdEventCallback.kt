package unnamed

/** A banner's impression, as CallbackTask kind 6. */
class BannerAdEventCallback(private val banner: AdMobBanner) : AdEventListener {
    override fun onAdImpression(revenue: AdRevenue) {
        CallbackTask(6, revenue, banner).invoke()
    }
}
