/*
 * Launches the app through AppRunner against TestServer. It checks the first splash text, the
 * preloading URL and that the page bridge is attached.
 */
package com.zaldeno.core.activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.TestServer
import unnamed.WebViewHolder

/** Starts the app (`mvn -B -q test -Dtest=RunAppTest`): splash, start-up sequence, then the web app. */
@RunWith(RobolectricTestRunner::class)
class RunAppTest {
    @get:Rule
    val server = TestServer()

    @After
    fun closeApps() = AppRunner.closeAll()

    @Test
    fun launch() {
        val app = AppRunner()
        // Waits until the web app fragment has its view, which is when start-up has ended.
        app.runUntil { app.webScreen()?.view != null }
        assertEquals("[icon] | ZaldeNo | v1.0 | Checking for updates…", app.firstScreen)
        val page = shadowOf(WebViewHolder.current())
        // The preloading=1 query marks the load made behind the splash.
        assertEquals("http://127.0.0.1:8787/app/index.html?preloading=1", page.lastLoadedUrl)
        // The same name WebViewHolder uses when it adds the bridge.
        assertNotNull(page.getJavascriptInterface("Android"))
    }
}
