package io.fenteno.views.presentation

/** What a presentation view is asked to show. */
sealed class PresentationViewState {
    /** The purchase goes on in a web checkout page at [url]. */
    data class ShowWebCheckoutDialog(val url: String) : PresentationViewState()
}
