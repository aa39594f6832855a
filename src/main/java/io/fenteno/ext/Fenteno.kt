package io.fenteno.ext

import io.fenteno.managers.PLYPrivacyManager
import io.fenteno.storage.userData.PLYUserAttribute
import io.fenteno.storage.userData.PLYUserDataStorage

/** The SDK's public entry: user attributes, kept as the privacy purposes allow. */
object Fenteno {
    internal val userDataStorage = PLYUserDataStorage()

    /**
     * The one privacy manager over [userDataStorage]. Its load() reads the purposes back from the
     * preferences once PLYManager.safeContext is set (the SDK start does both).
     */
    internal val privacyManager = PLYPrivacyManager(userDataStorage)

    fun setUserAttribute(key: String, value: Boolean, legalBasis: PLYDataProcessingLegalBasis) =
        store(key, value, legalBasis)

    fun setUserAttribute(key: String, value: Int, legalBasis: PLYDataProcessingLegalBasis) =
        store(key, value, legalBasis)

    fun setUserAttribute(key: String, value: String, legalBasis: PLYDataProcessingLegalBasis) =
        store(key, value, legalBasis)

    private fun store(key: String, value: Any, legalBasis: PLYDataProcessingLegalBasis) {
        // Optional attributes are refused while user attributes are disallowed, as the privacy
        // manager removes those already kept.
        if (legalBasis == PLYDataProcessingLegalBasis.OPTIONAL && privacyManager.disallowUserAttributes()) {
            PLYLogger.internalLog("User attribute $key not kept: user attributes are disallowed")
            return
        }
        userDataStorage.setUserAttribute(PLYUserAttribute(key, value, legalBasis))
    }
}
