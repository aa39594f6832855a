package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun readsManifestMetadata() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("http://127.0.0.1:8787", ServerConfig.getBaseUrl(ctx))
    }
}
