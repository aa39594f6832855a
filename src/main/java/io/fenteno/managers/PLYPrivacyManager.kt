/*
 * Keeps the set of data-processing purposes the user has disallowed, stores it as a string set in
 * private SharedPreferences and answers the disallow checks from it. setDataProcessingPurposes
 * replaces the set, adds IdentifiedAnalytics whenever Analytics is present, saves it and, if
 * anything is disallowed, removes optional user attributes, campaigns, integration attributes and
 * session data for restricted attributes. load restores the set from preferences. Reads go through
 * a copy taken under the set's lock.
 */
package io.fenteno.managers

import android.content.Context
import android.content.SharedPreferences
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.toPLYDataProcessingPurpose
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose
import io.fenteno.storage.userData.PLYUserDataStorage

internal class PLYPrivacyManager(
    private val userDataStorage: PLYUserDataStorage
) {
    /**
     * lazy runs this only once, so if safeContext is null on first access the value stays null and
     * load and saveInPreferences do nothing.
     */
    internal val preferences: SharedPreferences? by lazy {
        PLYManager.safeContext?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * This instance is also the lock for load, setDataProcessingPurposes and the snapshot getter,
     * so it is changed in place and not reassigned.
     */
    internal var _dataProcessingPurposes: MutableSet<DataProcessingPurpose> = mutableSetOf()

    /**
     * Returns a copy, taken under the lock, so callers iterate a snapshot rather than the live set.
     */
    val dataProcessingPurposes: Set<DataProcessingPurpose>
        get() = synchronized(_dataProcessingPurposes) { _dataProcessingPurposes.toSet() }

    fun disallowAnalytics(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics)
    }

    fun disallowCampaigns(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Campaigns)
    }

    fun disallowIdentification(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.IdentifiedAnalytics)
    }

    fun disallowPlacements(): Boolean {
        // Placements are blocked if either Analytics or Personalization is present.
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) || dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    fun disallowScreens(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) || dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    fun disallowThirdPartyIntegrations(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.ThirdPartyIntegrations)
    }

    fun disallowUserAttributes(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    val publicPurposes: Set<PLYDataProcessingPurpose>
        get() = dataProcessingPurposes.map { it.toPLYDataProcessingPurpose() }.toSet()

    fun isAttributeDisabled(attribute: BuiltInAttribute): Boolean {
        // Merges the restricted attributes of every present purpose and checks membership in the
        // result.
        return dataProcessingPurposes.flatMap { it.restrictedAttributes }.contains(attribute)
    }

    fun load() {
        synchronized(_dataProcessingPurposes) {
            println("Loading data processing purposes from preferences")
            _dataProcessingPurposes.clear()
            // A missing key reads as an empty set, and stored names that fromName cannot map are
            // dropped.
            preferences?.getStringSet(KEY_DATA_PURPOSES, emptySet())?.let { set ->
                _dataProcessingPurposes.addAll(set.mapNotNull { DataProcessingPurpose.fromName(it) })
            }
        }
    }

    /**
     * Not locked itself; setDataProcessingPurposes calls it while holding the lock.
     */
    internal fun saveInPreferences() {
        preferences?.let { prefs ->
            with(prefs.edit()) {
                // Stores enum names so that load can map them back with fromName; apply writes
                // asynchronously.
                putStringSet(KEY_DATA_PURPOSES, _dataProcessingPurposes.map { it.name }.toSet())
                apply()
            }
        }
    }

    fun setDataProcessingPurposes(purposes: Set<PLYDataProcessingPurpose>) {
        synchronized(_dataProcessingPurposes) {
            PLYLogger.internalLog("Setting data processing purposes: $purposes")
            _dataProcessingPurposes.clear()
            _dataProcessingPurposes.addAll(purposes.flatMap { it.dataProcessingPurposes })
            // For example, input mapping only to Analytics becomes {Analytics,
            // IdentifiedAnalytics}. The checks re-enter the same lock through the getter, which
            // JVM monitors allow.
            if (disallowAnalytics() && !disallowIdentification()) {
                _dataProcessingPurposes.add(DataProcessingPurpose.IdentifiedAnalytics)
            }
            saveInPreferences()
            // An empty set means nothing is disallowed, so no stored data is cleared.
            if (dataProcessingPurposes.isNotEmpty()) {
                updateUserAttributes()
                updateBuiltInAttributes()
            }
        }
    }

    internal fun updateBuiltInAttributes() {
        if (disallowCampaigns()) {
            userDataStorage.clearCampaigns()
        }
        if (disallowThirdPartyIntegrations()) {
            PLYIntegrationManager.attributes.clear()
        }
        PLYSessionManager.clearForPrivacy(dataProcessingPurposes.flatMap { it.restrictedAttributes })
    }

    internal fun updateUserAttributes() {
        if (disallowUserAttributes()) {
            // Only attributes with the OPTIONAL legal basis are removed. filter builds a separate
            // list, so removal does not change the collection being iterated.
            userDataStorage.userData.userAttributes.filter {
                it.processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL
            }.forEach {
                userDataStorage.removeUserAttribute(it.key)
            }
        }
    }

    companion object {
        const val PREFERENCES_NAME = "io.fenteno.privacy.preferences"

        const val KEY_DATA_PURPOSES = "privacy_dataProcessingPurposes"
    }
}
