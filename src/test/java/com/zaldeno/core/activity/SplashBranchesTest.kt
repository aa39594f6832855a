/*
 * Drives the splash's branches end to end with AppRunner: no network, a downloaded offline build,
 * a required store update, a page that never becomes ready, and resuming or launching again during
 * start-up. Each scenario waits on what the screen shows or on the web app fragment's view.
 */
package com.zaldeno.core.activity

import android.os.SystemClock
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.AppUpdateChecker
import unnamed.TestServer
import unnamed.WebViewHolder

@RunWith(RobolectricTestRunner::class)
class SplashBranchesTest {
    @get:Rule
    val server = TestServer()

    private val realPlay = AppUpdateChecker.createManager

    @After
    fun closeApps() {
        AppUpdateChecker.createManager = realPlay
        AppRunner.closeAll()
    }

    private fun pageUrl() = shadowOf(WebViewHolder.current()).lastLoadedUrl

    @Test
    fun offlineShowsTheOfflineTextOrStartsTheDownloadedBuild() {
        // With no network, this run is expected to stop at the no-internet text.
        val offline = AppRunner(online = false)
        offline.runUntil { "No internet" in offline.screen() }
        offline.close()

        // Once the backend offers a build package, the online run downloads it. The status reads 0
        // KB / 0 KB, and the page then comes from the bas.offline host, which WebViewHolder serves
        // from app files.
        server.backend.buildPackageEnabled = true
        val app = AppRunner()
        app.runUntil { app.webScreen()?.view != null }
        assertTrue(app.statuses.toString(), "Loading assets…\n0 KB / 0 KB" in app.statuses)
        assertEquals("https://bas.offline/index.html?preloading=1", pageUrl())
        app.close()

        // Offline again, the stored build lets start-up reach the web app. The WebView belongs to
        // this new activity because WebViewHolder.load builds a new one whenever the context
        // differs.
        val offlineAgain = AppRunner(online = false)
        offlineAgain.runUntil { offlineAgain.webScreen()?.view != null }
        assertSame(offlineAgain.controller.get(), WebViewHolder.current()!!.context)
        assertTrue(pageUrl()!!.startsWith("https://bas.offline/index.html"))
    }

    @Test
    fun requiredUpdateShowsTheButtonAndSkipGoesOn() {
        // The fake manager reports version 2 as an immediate update, and the factory hook makes
        // AppUpdateChecker use it.
        val play = FakeAppUpdateManager(server.app).apply { setUpdateAvailable(2, AppUpdateType.IMMEDIATE) }
        AppUpdateChecker.createManager = { play }
        val app = AppRunner(taps = listOf("Update now"))
        app.runUntil { "Update now | Skip" in app.screen() }
        // One more step after the Update now tap lets the immediate flow start.
        app.step()
        assertTrue(play.isImmediateFlowVisible)
        // Skip replaces Update now in the taps, so the run goes on past the update screen.
        app.taps = listOf("Skip", "Accept", "X")
        app.runUntil { app.webScreen()?.view != null }
    }

    // Instrumented so that its System.currentTimeMillis() follows the looper clock.
    @Test
    @Config(instrumentedPackages = ["unnamed.LoadingFragment"])
    fun stalledPageAsksAfter30sAndGoesOnOnceReady() {
        // With pageReady false, step never finishes the page load, so the splash keeps waiting.
        val app = AppRunner(pageReady = false)
        val start = SystemClock.uptimeMillis()
        app.runUntil { "Retry | Wait" in app.screen() }
        // Measured on the looper clock: at least 30 s passed before Retry and Wait showed.
        assertTrue(SystemClock.uptimeMillis() - start >= 30_000)
        app.pageReady = true
        app.runUntil { app.webScreen()?.view != null }
    }

    @Test
    fun resumeWhileStuckOrSecondLaunchWhileLoadingGoesToTheApp() {
        val app = AppRunner()
        app.step()
        // A pause and resume during start-up must not restart it. One step later there is still no
        // web screen, and later it arrives.
        app.controller.pause().resume() // back while the start-up still runs: it goes on
        app.step()
        assertNull(app.webScreen())
        app.runUntil { app.webScreen()?.view != null }
        app.close()

        val stuck = AppRunner(online = false)
        stuck.runUntil { "No internet" in stuck.screen() }
        // Pauses and resumes on every step until the web app screen appears.
        stuck.runUntil { stuck.controller.pause().resume(); stuck.webScreen() != null }
        stuck.close()

        // A second launch while the first is still loading goes straight to the web app screen,
        // and its status line stays empty throughout.
        val first = AppRunner()
        first.step()
        val second = AppRunner()
        second.step()
        assertNotNull(second.webScreen())
        assertTrue(second.statuses.all(String::isEmpty))
    }
}
