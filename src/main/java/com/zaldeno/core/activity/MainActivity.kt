package com.zaldeno.core.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import unnamed.AdController
import unnamed.AdMobBanner
import unnamed.AppMetadata
import unnamed.AppOpenAdManager
import unnamed.BaseActivity
import unnamed.LoadingFragment
import unnamed.PurchaseHost

/**
 * The launcher activity: shows the splash (LoadingFragment), which runs the start-up sequence and
 * then calls [navigateToWebViewFragment] to show the web app.
 */
class MainActivity : BaseActivity(), PurchaseHost {
    override val purchaseActivity: Activity
        get() = this

    /** Holds the banner; the web app screen shows it under the page. */
    val bannerContainer: FrameLayout by lazy { FrameLayout(this).apply { visibility = View.GONE } }

    private var banner: AdMobBanner? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, LoadingFragment()).commit()
        }
    }

    /** Replaces the splash with the web app screen; [url] opens instead of the page loaded so far. */
    fun navigateToWebViewFragment(url: String?) {
        if (isFinishing || supportFragmentManager.findFragmentById(android.R.id.content) is WebAppFragment) return
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, WebAppFragment.newInstance(url))
            .commitAllowingStateLoss()
    }

    /** Loads the banner, the interstitial and the rewarded ad (none for ad-free users). */
    fun preloadAds() {
        if (AppMetadata.isAdFree(this)) return
        val bannerId = AppMetadata.readString(this, BANNER_ID_KEY)
        if (banner == null && bannerId != null) {
            banner = AdMobBanner(this, bannerId, bannerContainer).also { it.load() }
        }
        AdController.preloadInterstitial(this)
        AdController.preloadRewardedAd(this)
    }

    /** Back from the background: the app-open ad loaded at the start shows (none for ad-free users). */
    override fun onRestart() {
        super.onRestart()
        if (!AppMetadata.isAdFree(this)) AppOpenAdManager.showAdIfAvailable(this, null)
    }

    /** What starts with the splash: the app-open ad's load (none for ad-free users). */
    fun startLoadingFlow() {
        if (!AppMetadata.isAdFree(this)) AppOpenAdManager.loadAd(this)
    }

    private companion object {
        const val BANNER_ID_KEY = "com.zaldeno.core.ADMOB_BANNER_ID"
    }
}
