package io.fenteno.views.presentation

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout

/** Shows the model's presentation page full screen, with a close button that runs [onClose]. */
class PLYPresentationView(context: Context, val model: PLYPresentationViewModel) : FrameLayout(context) {
    var onClose: () -> Any? = {}

    init {
        addView(WebView(context).apply {
            loadDataWithBaseURL(null, model.presentation?.html ?: "", "text/html", "UTF-8", null)
        })
        addView(Button(context).apply {
            text = "X"
            setOnClickListener { onClose() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    companion object {
        /** Opens the web checkout page of [state] in a dialog over [view]. */
        @JvmStatic
        fun showWebCheckout(view: PLYPresentationView, state: PresentationViewState.ShowWebCheckoutDialog): Any {
            val page = WebView(view.context).apply { loadUrl(state.url) }
            Dialog(view.context).apply { setContentView(page) }.show()
            return Unit
        }

        /** Takes [view] off the screen, then runs [action]; gives its result. */
        @JvmStatic
        fun closeThen(view: PLYPresentationView, action: () -> Any?): Any? {
            (view.parent as? ViewGroup)?.removeView(view)
            return action()
        }
    }
}
