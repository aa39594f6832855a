package unnamed

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared test fixture (@get:Rule): the stub backend in-process on 8787, a test WorkManager. */
class TestServer : ExternalResource() {
    lateinit var backend: BackendServer
    val app get() = RuntimeEnvironment.getApplication()

    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Another run's server may still hold the port for a while.
        backend = (1..120).firstNotNullOfOrNull { runCatching { BackendServer.start(BackendServer.DEFAULT_PORT) }.getOrNull() ?: run { Thread.sleep(500); null } }
            ?: BackendServer.start(BackendServer.DEFAULT_PORT)
    }

    override fun after() = backend.stop()

    /** Registers a device with the backend and stores its answer (bearer token, settings). */
    fun register(): String {
        val request = Request.Builder().url("http://127.0.0.1:8787/api/users/register")
            .post("""{"device_id":"test"}""".toRequestBody("application/json".toMediaType())).build()
        val answer = HttpClientProvider.getClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
        Prefs.storeRemoteSettings(answer)
        return answer.getString("token")
    }

    /** Bodies the backend took on [path]. */
    fun received(path: String) = backend.received.filter { it.path == path }

    /** Runs the main looper until [done] holds (at most 5 s). */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("condition not met in 5 s", done())
    }

    /** Waits until the unique work [name] finished (its constraints met: the device is online) and returns its last info. */
    fun awaitWork(name: String): WorkInfo {
        val infos = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get() }
        infos().last().takeIf { it.state == WorkInfo.State.ENQUEUED }
            ?.let { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        await { infos().last().state.isFinished }
        return infos().last()
    }
}
