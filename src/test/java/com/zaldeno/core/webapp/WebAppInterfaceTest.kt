/*
 * Tests the bridge the page calls as Android, on an app launched through to the web app screen:
 * purchases, recording events and WebView changes. Calls go straight to the WebAppInterface
 * registered on the shadow WebView, and answers are read back from the last JavaScript evaluated
 * on it.
 */
package com.zaldeno.core.webapp

import android.os.Looper
import com.zaldeno.core.activity.AppRunner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import billing.Billing
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.Prefs
import unnamed.Subscription
import unnamed.TestServer
import unnamed.WebViewHolder

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    @get:Rule val env = TestServer()

    private lateinit var app: AppRunner
    private val web get() = WebViewHolder.current()!!
    /**
     * The instance the app itself added, so calls act on the app's real activity and WebView.
     */
    private val page get() = shadowOf(web).getJavascriptInterface("Android") as WebAppInterface

    // The bridge as the app sets it up: MainActivity launched through to the web app screen.
    @Before
    fun openTheWebApp() {
        app = AppRunner()
        app.runUntil { app.webScreen()?.view != null }
    }

    @After
    fun closeApps() = AppRunner.closeAll()

    /**
     * Runs queued main looper work so the answer gets posted. It then takes the last evaluated
     * script, shaped f(json), and keeps what lies between the first "(" and the final character;
     * f({"a":1}) gives {"a":1}.
     */
    private fun pageMessage(): JSONObject {
        shadowOf(Looper.getMainLooper()).idle()
        return JSONObject(shadowOf(web).lastEvaluatedJavascript.substringAfter("(").dropLast(1))
    }

    @Test
    fun subscribeAfterRecreationPostsErrorWhileUnpaidAndEntitlementWhenPaid() {
        // Recreating the activity first checks that the bridge still works afterwards.
        app.controller.recreate()
        page.subscribe("pro", "monthly", "intro", "pw1", "v1")
        // While Billing is unpaid, SubscriptionManager's error reaches the page, no entitlement is
        // stored and an error event is logged.
        assertEquals("Purchase of pro not completed: unpaid", pageMessage().getString("error"))
        assertFalse(Prefs.getBoolean("is_entitled", false))
        assertTrue(FirebaseAnalytics.getInstance(env.app).loggedEvents.any { it.first == "subscribe_error" })

        Billing.paid = true
        // The finally block resets the flag even if subscribe throws, so later code starts unpaid.
        try {
            page.subscribe("pro", "monthly", "intro", "pw1", "v1")
        } finally {
            Billing.paid = false
        }
        val message = pageMessage()
        // data carries the result as a JSON string, so it is parsed a second time.
        val result = JSONObject(message.getString("data"))
        assertEquals("subscribe", message.getString("what"))
        assertTrue(Prefs.getBoolean("is_entitled", false))
        assertEquals(result.getString("entitled_valid_until"), Prefs.getString("entitled_valid_until", null))
        // paywall_id appears only in the stored event, not in the page's result.
        assertEquals("pw1", Subscription.getPendingEvents(env.app).single().payload.getString("paywall_id"))
        // The unique name under which the retry work is expected to be enqueued.
        val retry = WorkManager.getInstance(env.app).getWorkInfosForUniqueWork("purchase_event_retry_work").get()
        assertEquals(WorkInfo.State.ENQUEUED, retry.single().state)
    }

    @Test
    fun startRecordingLogsAndUploadsEvent() {
        // Logs the event, then the upload work sends one request to /api/events.
        page.startRecording()
        assertEquals("start_recording", FirebaseAnalytics.getInstance(env.app).loggedEvents.last().first)
        env.awaitWork("app_events_upload")
        assertEquals(1, env.received("/api/events").size)
    }

    @Test
    fun webAppTaskKindsChangeTheWebView() {
        // Per the checks below, status 1 keeps the screen on, refresh 0 reloads once, and clear 1
        // wipes cache, disk files and history.
        page.updateStatus(1)
        page.refreshContent(0)
        page.clearState(1)
        // The bridge's WebView changes show only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(web)
        assertTrue(web.keepScreenOn)
        assertEquals(1, shadow.reloadInvocations)
        assertTrue(shadow.wasClearCacheCalled() && shadow.didClearCacheIncludeDiskFiles() && shadow.wasClearHistoryCalled())
    }
}
