package io.fenteno.ext

import io.fenteno.models.privacy.DataProcessingPurpose

/** The data processing purposes an app can disallow; each stands for internal purposes. */
enum class PLYDataProcessingPurpose {
    Analytics,
    Campaigns,
    IdentifiedAnalytics,
    Personalization,
    ThirdPartyIntegrations;

    /** The internal purposes this one stands for (the one of the same name). */
    val dataProcessingPurposes: Set<DataProcessingPurpose>
        get() = setOf(DataProcessingPurpose.valueOf(name))
}

fun DataProcessingPurpose.toPLYDataProcessingPurpose(): PLYDataProcessingPurpose =
    PLYDataProcessingPurpose.valueOf(name)
