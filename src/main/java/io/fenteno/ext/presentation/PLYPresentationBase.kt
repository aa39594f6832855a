package io.fenteno.ext.presentation

/** What the paywall service configured for a placement. */
enum class PLYPresentationType { NORMAL, FALLBACK, DEACTIVATED }

/** A presentation of a placement. */
sealed class PLYPresentationBase {
    /** A presentation ready to show: its page ([html]) and [type]. */
    data class Loaded(val type: PLYPresentationType, val html: String) : PLYPresentationBase()
}
