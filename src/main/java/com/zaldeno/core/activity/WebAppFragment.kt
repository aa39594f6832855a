package com.zaldeno.core.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import unnamed.AdController
import unnamed.WebViewHolder

/** The web app screen: the app's WebView (preloaded behind the splash, page bridge "Android") and the banner. */
class WebAppFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as MainActivity
        val url = arguments?.getString(ARG_URL)
        val webView = WebViewHolder.current()?.takeIf { it.context === activity }
        if (webView == null) {
            // Nothing preloaded in this activity (started offline from the offline build, or the
            // activity was recreated): load the app now.
            WebViewHolder.load(activity, url ?: AdController.getAppUrl(activity)) {}
        } else if (url != null) {
            webView.loadUrl(url)
        }
        val page = WebViewHolder.current()!!
        val banner = activity.bannerContainer
        (page.parent as? ViewGroup)?.removeView(page)
        (banner.parent as? ViewGroup)?.removeView(banner)
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    companion object {
        private const val ARG_URL = "url"

        fun newInstance(url: String?) = WebAppFragment().apply { arguments = Bundle().apply { putString(ARG_URL, url) } }
    }
}
