package com.zaldeno.core.activity

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import unnamed.WebViewHolder

/**
 * Runs the app as Android would: launches MainActivity under Robolectric and moves the main looper
 * clock on in steps, printing the screen whenever it changes. The user taps [taps] when they show;
 * the page, when [pageReady], finishes its load and defines handleBasResponse.
 */
class AppRunner(online: Boolean = true, var pageReady: Boolean = true, var taps: List<String> = listOf("Accept", "X")) {
    init {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(online)
        if (online) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        running += this
    }

    /** Every text the splash's status line showed, in order. */
    val statuses = mutableListOf<String>()
    /** The splash as it first showed (the start-up sequence goes on in the background meanwhile). */
    var firstScreen: String? = null

    val controller = Robolectric.buildActivity(MainActivity::class.java).also {
        it.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, saved: Bundle?) {
                val status = v.findViewById<TextView>(unnamed.R.id.statusTextView) ?: return
                if (firstScreen == null) firstScreen = texts(v).joinToString(" | ")
                statuses += status.text.toString()
                status.doAfterTextChanged { statuses += it.toString() }
            }
        }, false)
    }.setup()
    private var shown = ""

    /** The views on screen: shown dialogs on top, then the activity. */
    private fun roots() = ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView } +
        controller.get().window.decorView

    /** The texts on screen, top first; a WebView as its page. */
    fun screen() = roots().flatMap(::texts).joinToString(" | ")

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is WebView -> listOf("[page ${shadowOf(v).lastLoadedUrl ?: shadowOf(v).lastLoadDataWithBaseURL?.data}]")
        v is ImageView -> listOfNotNull(v.drawable?.let { "[icon]" })
        v is TextView -> listOf(v.text.toString()).filter(String::isNotBlank)
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** One step of [ms] on the main looper clock, after a fifth of it in real time for the background threads. */
    fun step(ms: Long = 100) {
        Thread.sleep(ms / 5)
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        // The page's part: its load finishes and its script defined window.handleBasResponse.
        val web = WebViewHolder.current()
        val url = web?.let { shadowOf(it).lastLoadedUrl }
        if (pageReady && url != null && !WebViewHolder.isJsReady()) {
            shadowOf(web).webViewClient.onPageFinished(web, url)
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"function\"")
        }
        val now = screen()
        if (now != shown) println("[screen] $now".also { shown = now })
        roots().forEach(::tap)
    }

    private fun tap(v: View) {
        if (v is TextView && v.isShown && v.text.toString() in taps) v.performClick()
        if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt).forEach(::tap)
    }

    /** Steps until [done] holds, at most [maxMs] of looper time. */
    fun runUntil(maxMs: Long = 60_000, done: () -> Boolean) {
        var t = 0L
        while (!done() && t < maxMs) step().also { t += 100 }
        assertTrue("not reached in ${maxMs / 1000} s; screen: $shown", done())
    }

    fun close() {
        if (running.remove(this)) controller.pause().stop().destroy()
    }

    fun webScreen() = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as? WebAppFragment

    companion object {
        private val running = mutableListOf<AppRunner>()

        /** Closes the runs a test left open (LoadingFragment's loading flag is shared). */
        fun closeAll() = running.toList().forEach(AppRunner::close)
    }
}
