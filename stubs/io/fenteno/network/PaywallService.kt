// Stand-in for the paywall service behind io.fenteno (not served here): it gives the presentations
// configured for a placement, from memory. The "onboarding" placement has one normal paywall.
package io.fenteno.network

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationType

object PaywallService {
    /** Presentations by placement. */
    val placements: Map<String, List<PLYPresentationBase.Loaded>> = mapOf(
        "onboarding" to listOf(
            PLYPresentationBase.Loaded(
                PLYPresentationType.NORMAL,
                "<html><body><h1>Premium</h1><p>All features, no ads.</p></body></html>"
            )
        )
    )

    fun presentations(appId: String, placement: String): List<PLYPresentationBase.Loaded> =
        placements[placement] ?: throw NoSuchElementException("No placement '$placement' for $appId")
}
