package unnamed

import android.content.Context
import android.webkit.WebSettings

/** The User-Agent the app's requests carry: the WebView's default one, so backend and page see the same. */
object UserAgentProvider {
    @Volatile
    private var userAgent: String? = null

    @JvmStatic
    fun getUserAgent(context: Context): String = userAgent ?: try {
        WebSettings.getDefaultUserAgent(context)
    } catch (e: RuntimeException) {
        // No WebView provider (e.g. being updated): the system's HTTP agent.
        System.getProperty("http.agent") ?: "Android"
    }.also { userAgent = it }
}
