package io.fenteno.models.privacy

/** The SDK's internal data processing purposes, with the built-in attributes each needs. */
enum class DataProcessingPurpose(val restrictedAttributes: List<BuiltInAttribute>) {
    Analytics(listOf(BuiltInAttribute.SESSION_COUNT, BuiltInAttribute.LAST_SESSION_DATE)),
    Campaigns(emptyList()),
    IdentifiedAnalytics(listOf(BuiltInAttribute.USER_ID)),
    Personalization(listOf(BuiltInAttribute.PRESENTATIONS_SEEN)),
    ThirdPartyIntegrations(emptyList());

    companion object {
        /** The purpose stored under [name], or null for an unknown name. */
        fun fromName(name: String): DataProcessingPurpose? = entries.find { it.name == name }
    }
}
