package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis

/** A user attribute with the legal basis it was set under. */
class PLYUserAttribute(
    val key: String,
    val value: Any,
    val processingLegalBasis: PLYDataProcessingLegalBasis
)

/** The user's data: attributes, and the campaigns the user came from. */
class PLYUserData {
    val userAttributes: MutableList<PLYUserAttribute> = mutableListOf()
    val campaigns: MutableList<String> = mutableListOf()
}

/** Holds the user's data for this process. */
class PLYUserDataStorage {
    val userData = PLYUserData()

    /** Keeps [attribute], replacing one with the same key. */
    fun setUserAttribute(attribute: PLYUserAttribute) {
        removeUserAttribute(attribute.key)
        userData.userAttributes.add(attribute)
    }

    fun removeUserAttribute(key: String) {
        userData.userAttributes.removeAll { it.key == key }
    }

    fun clearCampaigns() {
        userData.campaigns.clear()
    }
}
