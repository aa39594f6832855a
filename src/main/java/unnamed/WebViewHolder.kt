package unnamed

import android.annotation.SuppressLint
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.zaldeno.core.webapp.WebAppInterface
import org.json.JSONObject
import java.io.File

/**
 * The app's one WebView, kept across screens (preloaded behind the splash, then shown). The page
 * reaches the app through [WebAppInterface], added as "Android". Use on the main thread.
 */
object WebViewHolder {
    private var webView: WebView? = null
    private var jsReady = false
    private var onFinished: (() -> Unit)? = null
    /** Presentations the page should show ("onboarding" -> true), handed to it as window.basPresentations. */
    private val presentations = JSONObject()

    fun current(): WebView? = webView

    /** True once the loaded page defines window.handleBasResponse. */
    fun isJsReady(): Boolean = jsReady

    fun reload() {
        jsReady = false
        webView?.reload()
    }

    /** Loads [url] (the WebView is made on first use in [activity]); [onFinished] runs once the page has loaded. */
    fun load(activity: FragmentActivity, url: String, onFinished: () -> Unit) {
        val view = webView?.takeIf { it.context === activity } ?: create(activity).also { webView = it }
        this.onFinished = onFinished
        jsReady = false
        view.loadUrl(url)
    }

    fun setPresentationOnPage(name: String, show: Boolean) {
        presentations.put(name, show)
        webView?.evaluateJavascript("window.basPresentations = $presentations", null)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun create(activity: FragmentActivity): WebView = WebView(activity).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(WebAppInterface(activity, this), "Android")
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript("window.basPresentations = $presentations", null)
                // The page answers "function" (JSON-quoted) once its script defined the handler.
                view.evaluateJavascript("typeof window.handleBasResponse") { jsReady = it == "\"function\"" }
                onFinished?.invoke()
                onFinished = null
            }

            // The offline build (https://bas.offline/...) is served from files/offline_build.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (request.url.host != "bas.offline") return null
                val file = File(File(view.context.filesDir, "offline_build"), request.url.path.orEmpty())
                if (!file.isFile) return null
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                return WebResourceResponse(type ?: "application/octet-stream", "utf-8", file.inputStream())
            }
        }
    }
}
