/*
 * Checks that PLYPrivacyManager's set of allowed processing purposes decides which stored data are
 * wiped: optional user attributes, campaigns, integration attributes and built-in session
 * attributes. The chosen set is stored, so a new manager on fresh storage loads it back. One test
 * holds the manager's set lock from outside to show that a disallow check waits for a change under
 * way. The last test goes through the Fenteno facade, whose storage and manager are shared across
 * tests.
 */
package io.fenteno.managers

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDataProcessingLegalBasis.ESSENTIAL
import io.fenteno.ext.PLYDataProcessingLegalBasis.OPTIONAL
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose
import io.fenteno.storage.userData.PLYUserAttribute
import io.fenteno.storage.userData.PLYUserDataStorage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PLYPrivacyManagerTest {
    @Before
    fun setUp() {
        // Set before any storage or manager is created in a test.
        PLYManager.safeContext = RuntimeEnvironment.getApplication()
    }

    @Test
    fun disallowedPurposesClearWhatTheyRestrictAndLoadBack() {
        val storage = PLYUserDataStorage()
        storage.setUserAttribute(PLYUserAttribute("promo", "x", OPTIONAL))
        storage.setUserAttribute(PLYUserAttribute("plan", 3, ESSENTIAL))
        storage.userData.campaigns += "spring"
        PLYIntegrationManager.attributes["partner_id"] = "p1"
        // Every built-in attribute is seeded, so the later check shows that only
        // PRESENTATIONS_SEEN survives this set.
        BuiltInAttribute.entries.forEach { PLYSessionManager.builtInAttributes[it] = 1 }

        PLYPrivacyManager(storage).setDataProcessingPurposes(
            setOf(PLYDataProcessingPurpose.Analytics, PLYDataProcessingPurpose.ThirdPartyIntegrations)
        )
        // Analytics brings IdentifiedAnalytics; user attributes and campaigns stay allowed.
        assertEquals(listOf("promo", "plan"), storage.userData.userAttributes.map { it.key })
        assertEquals(listOf("spring"), storage.userData.campaigns)
        assertEquals(emptyMap<String, String>(), PLYIntegrationManager.attributes)
        assertEquals(setOf(BuiltInAttribute.PRESENTATIONS_SEEN), PLYSessionManager.builtInAttributes.keys)

        PLYPrivacyManager(storage).setDataProcessingPurposes(
            setOf(PLYDataProcessingPurpose.Personalization, PLYDataProcessingPurpose.Campaigns)
        )
        // This set removes the OPTIONAL promo attribute, while the ESSENTIAL plan attribute stays.
        assertEquals(listOf("plan"), storage.userData.userAttributes.map { it.key })
        assertEquals(emptyList<String>(), storage.userData.campaigns)

        // The new manager reads the last stored set, given back as the internal
        // DataProcessingPurpose values rather than the PLY ones passed in.
        val reloaded = PLYPrivacyManager(PLYUserDataStorage()).apply { load() }
        assertEquals(
            setOf(DataProcessingPurpose.Personalization, DataProcessingPurpose.Campaigns),
            reloaded.dataProcessingPurposes
        )
    }

    @Test
    fun checksWaitForAChangeUnderWay() {
        val manager = PLYPrivacyManager(PLYUserDataStorage())
        manager.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Analytics))
        var disallowed: Boolean? = null
        // The check runs on its own thread so that it can block on the set's monitor, which is
        // held below.
        val check = Thread { disallowed = manager.disallowAnalytics() }
        // A load under way: the set is cleared and refilled under its lock.
        synchronized(manager._dataProcessingPurposes) {
            manager._dataProcessingPurposes.clear()
            check.start()
            // Waits until the thread is parked on the monitor, or has already ended, so the refill
            // happens while the check is waiting.
            while (check.isAlive && check.state != Thread.State.BLOCKED) Thread.sleep(1)
            manager._dataProcessingPurposes.add(DataProcessingPurpose.Analytics)
        }
        // Joining after the lock is released lets the check finish against the refilled set.
        check.join()
        assertEquals(true, disallowed)
    }

    @Test
    fun fentenoKeepsOptionalAttributesOnlyWhileUserAttributesAreAllowed() {
        // Fenteno's storage outlives a single test, so attributes left by other tests are cleared
        // first.
        Fenteno.userDataStorage.userData.userAttributes.clear()
        Fenteno.privacyManager.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Personalization))
        Fenteno.setUserAttribute("utm_source", "ads", OPTIONAL)
        Fenteno.setUserAttribute("level", 3, ESSENTIAL)
        // Clearing every purpose drops utm_source, the OPTIONAL attribute stored while
        // Personalization was allowed, and keeps the ESSENTIAL level.
        Fenteno.privacyManager.setDataProcessingPurposes(emptySet())
        Fenteno.setUserAttribute("trial", true, OPTIONAL)
        assertEquals(
            mapOf("level" to 3, "trial" to true),
            Fenteno.userDataStorage.userData.userAttributes.associate { it.key to it.value }
        )
    }
}
