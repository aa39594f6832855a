package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.network.PaywallService

/** The SDK's connection to the paywall service for one app. */
data class PLYConnection(val appId: String) {
    /** The presentations the service has for [placement]; throws when it has none. */
    fun presentations(placement: String): List<PLYPresentationBase.Loaded> =
        PaywallService.presentations(appId, placement)
}
