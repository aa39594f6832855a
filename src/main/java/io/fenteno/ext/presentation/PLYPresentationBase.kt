package io.fenteno.ext.presentation

/** What the paywall service configured for a placement. */
enum class PLYPresentationType { NORMAL, FALLBACK, DEACTIVATED }

/** A presentation of a placement. */
sealed class PLYPresentationBase {
    abstract val placementId: String

    /** A presentation ready to show: its page ([html]) and [type]. */
    data class Loaded(
        val id: String,
        override val placementId: String,
        val type: PLYPresentationType,
        val html: String
    ) : PLYPresentationBase()
}
