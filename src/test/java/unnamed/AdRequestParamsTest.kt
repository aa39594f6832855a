/*
 * Reads AdRequestParams' fields by their JsonKey values through reflection. It checks that tsi, ic
 * and s2s_rr start null and that their setters fill them with 42, true and 1. It also checks that
 * exactly these three fields lack Included.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRequestParamsTest {
    @Test
    fun paramsCarryTheirJsonKeysAndSettersFillThePrivateOnes() {
        val params = AdRequestParams()
        val byKey = AdRequestParams::class.java.declaredFields
            .filter { it.isAnnotationPresent(JsonKey::class.java) }
            .associateBy { it.getAnnotation(JsonKey::class.java)!!.value }
        // Private fields must be made accessible before their values can be read.
        fun value(key: String) = byKey.getValue(key).apply { isAccessible = true }.get(params)

        assertEquals(listOf(null, null, null), listOf(value("tsi"), value("ic"), value("s2s_rr")))
        params.setTsi(42L)
        params.enableIc()
        params.setS2sRrToOne()
        assertEquals(listOf(42L, true, 1), listOf(value("tsi"), value("ic"), value("s2s_rr")))
        // Only the three set through methods are left out of the written request.
        assertEquals(
            setOf("tsi", "ic", "s2s_rr"),
            byKey.filterValues { !it.isAnnotationPresent(Included::class.java) }.keys
        )
    }
}
