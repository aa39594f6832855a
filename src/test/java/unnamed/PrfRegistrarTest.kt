/*
 * Checks PrfRegistrar in two FIPS settings. Loading the class in FIPS-only mode must log the
 * single HMAC failure and register nothing. Calling registerPrfs with that mode off must fill the
 * global registries. The emptiness checks run first, before anything is registered.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PrfRegistrarTest {
    @Test
    fun registersPrfsOnLoadInBothFipsOutcomes() {
        // Loading in FIPS-only mode without BoringCrypto: the HMAC failure is reported, no PRF registered.
        FipsSupport.restrictedToFips = true
        // Class.forName initializes the class, which runs its static initializer. That happens
        // once per class loader, so the second case calls registerPrfs directly.
        Class.forName("unnamed.PrfRegistrar")
        assertEquals(
            "Can not use HMAC in FIPS-mode, as BoringCrypto module is not available.",
            ShadowLog.getLogsForTag(FipsFailures.TAG).single().msg
        )
        assertTrue(NamedParametersRegistry.GLOBAL.parameters.isEmpty() && !KeysetSetup.registered)

        // Outside FIPS-only mode the same path registers HMAC, AES-CMAC and HKDF.
        FipsSupport.restrictedToFips = false
        PrfRegistrar.registerPrfs()
        val named = NamedParametersRegistry.GLOBAL.parameters
        assertEquals(
            setOf("HMAC_SHA256_PRF", "HMAC_SHA512_PRF", "AES256_CMAC_PRF", "AES_CMAC_PRF", "HKDF_SHA256"),
            named.keys
        )
        // The two names must map to one and the same parameters object, not to equal copies.
        assertSame(named["AES_CMAC_PRF"], named["AES256_CMAC_PRF"])
        assertEquals(3, KeyManagerRegistry.GLOBAL.newKeyAllowed.size)
        assertEquals(5, PrimitiveRegistrations.GLOBAL.constructors.size)
        assertTrue(KeysetSetup.registered && ProtoSetup.registered)
    }
}
