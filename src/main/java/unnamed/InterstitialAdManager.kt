/*
 * The interstitial manager is FullScreenAdManager configured with the companion's maps,
 * FullScreenAd's load and task kinds 8 and 7; its event callback is the generic one with kinds 9
 * and 10.
 */
package unnamed

import android.app.Activity

/** AdController's InterstitialAd. */
typealias InterstitialAd = InterstitialAdManager

/** The interstitial ad of one ad unit; CallbackTask kinds 7 to 10. */
class InterstitialAdManager(activity: Activity, adUnitId: String) : FullScreenAdManager<FullScreenAd>(
    activity, adUnitId, adMap, loadingMap, loadTimeMap, FullScreenAd.Companion::load, 8, 7
) {
    override fun eventCallback() = InterstitialEventCallback(this)

    companion object {
        // These maps are held in the companion, so every InterstitialAdManager instance shares
        // them.
        @JvmStatic val adMap = mutableMapOf<String, FullScreenAd>()
        @JvmStatic val loadingMap = mutableMapOf<String, Boolean>()
        @JvmStatic val loadTimeMap = mutableMapOf<String, Long>()

        // The @JvmStatic helpers let Java code read the activity and ad unit, set the ad and
        // notify loading.
        @JvmStatic fun getActivity(manager: InterstitialAdManager) = manager.activity
        @JvmStatic fun getAdUnitId(manager: InterstitialAdManager) = manager.adUnitId
        @JvmStatic fun setAd(manager: InterstitialAdManager, ad: FullScreenAd) { manager.ad = ad }
        @JvmStatic fun notifyLoaded(manager: InterstitialAdManager) = manager.notifyLoaded()
    }
}

class InterstitialEventCallback(interstitial: InterstitialAdManager) : FullScreenEventCallback(interstitial, 9, 10)
