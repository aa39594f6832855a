/*
 * Drives each ad manager, for app open, banner, interstitial and rewarded ads, through load, show,
 * close and failure against the ads SDK. Each test checks the callbacks, the retries and the
 * Firebase events the managers log. Before each test the logged events are cleared and the app's
 * background start-up is run, so loads are not held back. Revenue is checked through ad_impression
 * events, and failures through ad_load_failed events with the ad type.
 */
package unnamed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.analytics.FirebaseAnalytics
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** CallbackTask kinds 1-14 as the ad managers raise them from the ads stand-in's events. */
@RunWith(RobolectricTestRunner::class)
class AdKindsTest {
    @get:Rule val env = TestServer()
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events get() = FirebaseAnalytics.getInstance(activity).loggedEvents

    @Before
    fun startAdsSdk() {
        events.clear()
        // The app's start-up: the ads SDK starts and releases held ad loads.
        runBlocking { AdController.runInBackground(activity) }
    }

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun logged(name: String, key: String, value: String) =
        events.any { it.first == name && it.second?.getString(key) == value }

    // An impression of 1500000 micros logs 1.5 USD.
    private fun assertRevenue(format: String) = assertTrue(events.any { (name, p) ->
        name == "ad_impression" && p!!.getString("ad_format") == format && p.getDouble("value") == 1.5 &&
            p.getString("currency") == "USD"
    })

    /**
     * Records each load outcome into the shared log, giving a failure together with the SDK's
     * error code.
     */
    private fun recorder(log: MutableList<String>) = object : InterstitialAdLoadCallback() {
        override fun onLoad() { log += "loaded" }
        override fun onAdFailedToLoad(error: LoadAdError) { log += "failed ${error.code}" }
    }

    @Test
    fun appOpenShowsClosesReloadsAndReportsFailure() {
        var closed = 0
        AppOpenAdManager.loadAd(activity)
        // The show is queued right after the load; idling delivers the load and then shows the ad.
        AppOpenAdManager.showAdIfAvailable(activity) { closed++ }
        idle()
        assertRevenue("app_open")
        // The app open unit is switched to an invalid one before closing, so the reload that
        // closing starts fails.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData.putString("com.zaldeno.core.ADMOB_APP_OPEN_ID", "invalid-unit")
        ShadowDialog.getLatestDialog().dismiss()
        idle(1)
        // Closed: onAdClosed ran; the next load (of the now unknown unit) failed and is retried, so a
        // show waits for it until it fails for good.
        assertEquals(1, closed)
        AppOpenAdManager.showAdIfAvailable(activity) { closed++ }
        // The second show does not call back at once: it waits for the reload and its retries.
        assertEquals(1, closed)
        idle(60)
        assertTrue(logged("ad_load_failed", "ad_type", "app_open"))
        // Once the retries have failed, the failure is logged and the waiting show calls back.
        assertEquals(2, closed)
    }

    @Test
    fun bannerLoadsIntoItsContainerOrHides() {
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        val banner = AdMobBanner(activity, "banner-main", container)
        banner.load()
        idle()
        assertEquals("Ad", (container.getChildAt(0) as TextView).text)
        assertRevenue("small_banner")
        val other = FrameLayout(activity)
        // An empty unit id makes the request invalid.
        val failed = AdMobBanner(activity, "", other, false)
        failed.load()
        idle()
        // An invalid request is not retried.
        assertEquals(View.GONE, other.visibility)
        assertTrue(logged("ad_load_failed", "ad_type", "banner_medium"))
    }

    @Test
    fun interstitialRetriesThenReportsAndShowsOnce() {
        val log = mutableListOf<String>()
        val failing = InterstitialAdManager(activity, "invalid-unit")
        failing.load(recorder(log))
        // Three retries, 5 s, 10 s and 20 s apart, then the caller hears of the failure.
        idle(30)
        // The retries fall at 5, 15 and 35 s, so nothing is reported at 30 s, and the failure,
        // with code 3, is in by 60 s.
        assertTrue(log.isEmpty())
        idle(30)
        assertEquals(listOf("failed 3"), log)
        assertTrue(logged("ad_load_failed", "ad_type", "interstitial"))

        val interstitial = InterstitialAdManager(activity, "interstitial-main")
        interstitial.load(recorder(log))
        idle()
        interstitial.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { log += "shown" }
            override fun onAdDismissedFullScreenContent() { log += "dismissed" }
            override fun onAdFailedToShowFullScreenContent(error: AdError) { log += "not shown ${error.code}" }
        })
        // Dismissing the ad ends it, and the second show fails with code 1, so a loaded ad shows
        // only once.
        interstitial.show(activity)
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        interstitial.show(activity)
        assertEquals(listOf("failed 3", "loaded", "shown", "dismissed", "not shown 1"), log)
        assertRevenue("interstitial")
    }

    @Test
    fun coldInterstitialShowsOverTheLoadingDialogAndContinuesOnceAfterClose() {
        // Clearing the cache forces a cold load behind the loading dialog.
        InterstitialAdManager.adMap.clear()
        var runs = 0
        AdController.showInterstitialThen(activity, { runs++ }, true)
        val loading = ShadowDialog.getLatestDialog()
        idle()
        val ad = ShadowDialog.getLatestDialog()
        // The ad dialog replaces the loading dialog, which is dismissed.
        assertTrue(ad !== loading && ad.isShowing && !loading.isShowing)
        assertRevenue("interstitial")
        assertEquals(0, runs)
        ad.dismiss() // Close
        idle(20)
        // The continuation runs once, after the ad is closed.
        assertEquals(1, runs)
    }

    @Test
    fun rewardedLoadsShowsAndFails() {
        val log = mutableListOf<String>()
        // An empty unit id fails at once with code 1, with no retries before the failure is
        // reported.
        RewardedAdManager(activity, "").load(recorder(log))
        idle()
        val rewarded = RewardedAdManager(activity, "rewarded-main")
        rewarded.load(recorder(log))
        idle()
        rewarded.show(activity)
        idle()
        assertRevenue("rewarded")
        val finishing = Robolectric.buildActivity(Activity::class.java).setup().get().apply { finish() }
        // A finishing activity cannot show the ad, so the failure to show is logged, and a null
        // callback is accepted on load.
        RewardedAdManager(finishing, "rewarded-main").apply { load(null); idle(); show(finishing) }
        assertEquals(listOf("failed 1", "loaded"), log)
        assertTrue(ShadowLog.getLogsForTag("QTR (QuartzRiver)").any { it.msg.startsWith("Ad failed to show: The app") })
        assertTrue(logged("ad_load_failed", "ad_type", "rewarded"))
    }
}
