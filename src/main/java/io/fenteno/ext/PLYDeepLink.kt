package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase

/** A deep link into the paywall, e.g. "app://fenteno/presentation/onboarding". */
data class PLYDeepLink(val url: String)

/** Records the presentation each deep link opened. */
object PLYDeeplinkManager {
    val opened: MutableMap<PLYDeepLink, PLYPresentationBase.Loaded> = mutableMapOf()

    /** [loaded] becomes the presentation of [link]. */
    @JvmStatic
    fun recordOpened(link: PLYDeepLink, loaded: PLYPresentationBase.Loaded): Any {
        opened[link] = loaded
        return Unit
    }
}
