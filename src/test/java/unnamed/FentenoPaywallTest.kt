/*
 * Drives the paywall flow under Robolectric against a set-up Activity: the app is started, a
 * placement is prefetched through a callback that the test turns into a blocking wait, and the
 * result is shown into the activity's content view and then closed by a click. A second test calls
 * CallbackTask with the numbers 19 and 25 to 28 and checks what each one does to the object it is
 * given. JUnit builds a new instance for each test, so each test gets its own activity.
 */
package unnamed

import android.app.Activity
import android.view.ViewGroup
import io.fenteno.ext.PLYConnection
import io.fenteno.ext.PLYDeepLink
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.network.PaywallService
import io.fenteno.views.debug.DebugBottomSheet
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewModel
import io.fenteno.views.presentation.PresentationViewState.ShowWebCheckoutDialog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FentenoPaywallTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content: ViewGroup = activity.findViewById(android.R.id.content)

    /**
     * Blocks the test thread until FentenoManager invokes the callback; if the callback is never
     * invoked, await does not return.
     */
    private fun prefetch(placement: String) = runBlocking {
        val done = CompletableDeferred<Unit>()
        FentenoManager.prefetch(placement) { done.complete(Unit) }
        done.await()
    }

    @Test
    fun onboardingPaywallIsPrefetchedShownAndClosed() {
        // runCatching turns any exception from start into a failed Result, so the test reports a
        // failed assertion instead of throwing.
        assertTrue(runBlocking { runCatching { ZaldeNo.start(activity) } }.isSuccess)
        prefetch("onboarding")
        assertEquals(PLYPresentationType.NORMAL, FentenoManager.getPrefetched("onboarding")!!.type)

        var closed = 0
        FentenoManager.setOnboardingListener { closed++ }
        FentenoManager.show(activity, "onboarding")
        // The LoadingFragment.onResume key must stay unrecorded while the paywall is up, and be
        // recorded only after it closes.
        assertTrue(FentenoManager.isVisible() && !FentenoManager.wasShown("LoadingFragment.onResume"))
        // The paywall view is expected to be the last child added to content, and its child at
        // index 1 is clicked as the close control.
        val view = content.getChildAt(content.childCount - 1) as PLYPresentationView
        view.getChildAt(1).performClick()
        assertEquals(1, closed)
        assertFalse(FentenoManager.isVisible())
        assertTrue(FentenoManager.wasShown("LoadingFragment.onResume"))
        assertNull(view.parent)

        // A placement the service lacks: the error is recorded, nothing to show.
        prefetch("settings")
        // PaywallService throws NoSuchElementException for settings, but prefetch still returns,
        // so the callback ran even on failure.
        assertNull(FentenoManager.getPrefetched("settings"))
        FentenoManager.show(activity, "settings")
        assertFalse(FentenoManager.isVisible())
    }

    @Test
    fun callbackTaskPaywallKinds() {
        val sheet = DebugBottomSheet(activity)
        assertSame(Unit, CallbackTask(19, sheet, PLYConnection("com.zaldeno.core")).invoke())
        assertTrue(sheet.isShowing)
        assertEquals("Connected as com.zaldeno.core", sheet.text.text.toString())

        // This is the same object PaywallService holds, so assertSame can check that the deep link
        // map stores it by identity.
        val loaded = PaywallService.placements.getValue("onboarding")[0]
        val link = PLYDeepLink("app://fenteno/presentation/onboarding")
        CallbackTask(25, link, loaded).invoke()
        assertSame(loaded, PLYDeeplinkManager.opened[link])

        val model = PLYPresentationViewModel().apply { presentation = loaded }
        val view = PLYPresentationView(activity, model)
        CallbackTask(26, view, ShowWebCheckoutDialog("http://127.0.0.1:8787/checkout")).invoke()
        // The checkout dialog is expected to hold a WebView as its first content child;
        // Robolectric's shadow records the URL it loaded.
        val page = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals("http://127.0.0.1:8787/checkout", shadowOf(page as android.webkit.WebView).lastLoadedUrl)

        // The view is given a parent so the test can check that task 27 detaches it and also
        // returns the lambda's result.
        content.addView(view)
        assertEquals("ran", CallbackTask(27, view, { "ran" }).invoke())
        assertNull(view.parent)

        val error = IllegalStateException("offline")
        CallbackTask(28, model, error).invoke()
        assertSame(error, model.error)
    }
}
