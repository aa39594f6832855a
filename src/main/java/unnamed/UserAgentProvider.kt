package unnamed

import android.content.Context
import android.webkit.WebSettings

/** The User-Agent the app's requests carry: the WebView's default one, so backend and page see the same. */
object UserAgentProvider {
    fun getUserAgent(context: Context): String = WebSettings.getDefaultUserAgent(context)
}
