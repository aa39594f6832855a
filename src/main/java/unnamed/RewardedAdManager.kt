/*
 * Fits the rewarded ad kind into the generic full-screen manager. Each instance hands the base
 * class the three shared maps, the rewarded load function and its two kinds, and its event
 * callback supplies the other two.
 */
package unnamed

import android.app.Activity

/** AdController's RewardedAd. */
typealias RewardedAd = RewardedAdManager

/** The rewarded ad of one ad unit; CallbackTask kinds 11 to 14. */
class RewardedAdManager(activity: Activity, adUnitId: String) : FullScreenAdManager<RewardedFullScreenAd>(
    activity, adUnitId, adMap, loadingMap, loadTimeMap, RewardedFullScreenAd.Companion::load, 11, 12
) {
    /**
     * Each call builds a fresh callback bound to this manager.
     */
    override fun eventCallback() = RewardedEventCallback(this)

    companion object {
        // These three maps live in the companion, so every RewardedAdManager passes the same ones
        // to the base class.
        @JvmStatic val adMap = mutableMapOf<String, RewardedFullScreenAd>()
        @JvmStatic val loadingMap = mutableMapOf<String, Boolean>()
        @JvmStatic val loadTimeMap = mutableMapOf<String, Long>()

        // @JvmStatic lets Java call these through the class, as static methods.
        @JvmStatic fun getActivity(manager: RewardedAdManager) = manager.activity
        @JvmStatic fun getAdUnitId(manager: RewardedAdManager) = manager.adUnitId
        @JvmStatic fun setAd(manager: RewardedAdManager, ad: RewardedFullScreenAd) { manager.ad = ad }
    }
}

class RewardedEventCallback(rewarded: RewardedAdManager) : FullScreenEventCallback(rewarded, 13, 14)
