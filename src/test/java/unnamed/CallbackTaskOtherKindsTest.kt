/*
 * Covers several helpers under Robolectric: a shared network callback and a constraint tracker
 * that stay registered only while they have listeners, and image decoding from a file path or a
 * buffered copy. It also covers restarting work through WorkUpdater, sharing a flow in a scope,
 * enum descriptors, JSON alternative names, a lazily rendered template and an HTTP/2 connection.
 * The HTTP/2 tests feed frames through ReaderRunnable and then wait for the connection's task
 * queue to go idle, because listener calls and writes run there.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Size
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.workers.CombineContinuationsWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNames
import okhttp3.internal.concurrent.TaskRunner
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.blackholeSink
import okio.buffer
import okio.ByteString.Companion.decodeHex
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class CallbackTaskOtherKindsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun lastConnectionCallbackRemovedUnregistersSharedCallback() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // Both registrations share one system callback, which stays registered until the last
        // remover runs.
        val removeFirst = NetworkCallbackShared.register(manager, request) { }
        val removeSecond = NetworkCallbackShared.register(manager, request) { }
        val registered = shadowOf(manager).networkCallbacks
        assertEquals(listOf(NetworkCallbackShared.networkCallback), registered.toList())
        // onAvailable fills cachedNetwork, so the final check shows that unregistering clears it.
        registered.first().onAvailable(manager.activeNetwork!!)
        removeFirst.invoke()
        assertEquals(1, shadowOf(manager).networkCallbacks.size)
        removeSecond.invoke()
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
        assertFalse(NetworkCallbackShared.isRegistered)
        assertEquals(null, NetworkCallbackShared.cachedNetwork)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageDecodesFromFileOrBufferedCopy() {
        val file = File.createTempFile("img", ".png", app.cacheDir)
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file)
        val direct = ImageLoadRequest(file.toOkioPath(), FileSystem.SYSTEM, Size(10, 10))
        // A 40 by 20 image decoded for a 10 by 10 target keeps its ratio: the scale of 10/40 gives
        // 10 by 5, and the decode is sampled.
        assertSize(10, 5, direct.decode())
        // A file system other than the system one goes through the buffered copy.
        val wrapped = object : ForwardingFileSystem(FileSystem.SYSTEM) {}
        val buffered = ImageLoadRequest(file.toOkioPath(), wrapped, null)
        // With no target size the image decodes at its full 40 by 20, without sampling.
        assertSize(40, 20, buffered.decode())
        assertTrue(direct.sampled)
        assertFalse(buffered.sampled)
    }

    @Test
    fun lastConstraintListenerRemovedStopsTracking() {
        val tracker = ConstraintStateTracker(app)
        val watcher = ConstraintWatcher(tracker)
        val stopFirst = watcher.watch { }
        val stopSecond = watcher.watch { }
        // The tracker itself is the receiver registered with the application while it has
        // listeners.
        fun tracking() = shadowOf(app).registeredReceivers.any { it.broadcastReceiver === tracker }
        stopFirst.invoke()
        // Removing a listener that is gone already changes nothing.
        stopFirst.invoke()
        assertTrue(tracking())
        stopSecond.invoke()
        assertFalse(tracking())
    }

    @Test
    fun restartCancelsTheRequestAndSchedulesTheWorkerAgain() {
        // The synchronous executor runs enqueued work inline, so the states are final once enqueue
        // returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // WorkManager tags each request with its worker's class name, so both the old and the
        // restarted request are found by this tag.
        val tag = CombineContinuationsWorker::class.java.name
        val old = OneTimeWorkRequest.Builder(CombineContinuationsWorker::class.java)
            .setInitialDelay(1, TimeUnit.HOURS).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(old).result.get()
        WorkUpdater(app, tag).restart(old.id)
        val states = workManager.getWorkInfosByTag(tag).get().associate { it.id to it.state }
        assertEquals(WorkInfo.State.CANCELLED, states[old.id])
        // Exactly one other request exists, and it ran to success.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), states.filterKeys { it != old.id }.values.toList())
    }

    @Test
    fun builderFlowIsSharedInItsScope() {
        val job = Job()
        // The flow is shared in a scope on the given job; cancelling the job afterwards stops the
        // sharing.
        val shared = FlowSource.Builder(flowOf(1, 2, 3), 3).shareIn(FlowScope(Dispatchers.Unconfined + job))
        assertEquals(listOf(1, 2, 3), runBlocking { shared.value.take(3).toList() })
        job.cancel()
    }

    /**
     * Green differs from GREEN only in case, which the case-insensitive check rejects.
     */
    enum class Color { RED, GREEN, Green }

    @Test
    fun enumDescriptorIsBuiltFromConstantsUnlessGiven() {
        // With no descriptor given, an ENUM descriptor is built from the constant names in their
        // declared order.
        val built = EnumValuesSerializer("Color", Color.values(), null).getDescriptor()
        assertEquals(SerialKind.ENUM, built.kind)
        assertEquals(listOf("RED", "GREEN", "Green"), (0 until built.elementsCount).map(built::getElementName))
        val given = SerialDescriptorCache("Given", 0)
        // A descriptor that is passed in is returned as it is.
        assertSame(given, EnumValuesSerializer("Color", Color.values(), given).getDescriptor())
    }

    @OptIn(ExperimentalSerializationApi::class)
    @Test
    fun alternativeNamesMapAndDuplicates() {
        // The flag turns case-insensitive matching on; here it is off.
        val json = JsonContext(JsonSettings(false))
        // Each element, e0, e1 and so on, carries JsonNames with the names given for it.
        fun reader(vararg names: Array<String>) = JsonElementReader(buildClassSerialDescriptor("Pt") {
            names.forEachIndexed { i, n -> element("e$i", Int.serializer().descriptor, listOf(JsonNames(*n))) }
        })
        // Each alternative name maps to its element's index: x and y map to 0, and z maps to 1.
        assertEquals(mapOf("x" to 0, "y" to 0, "z" to 1), json.alternativeNames(reader(arrayOf("x", "y"), arrayOf("z"))))
        assertTrue(json.alternativeNames(reader(arrayOf())).isEmpty())
        try {
            // The name id, given to e0 and again to e2, is rejected, and the message names both
            // elements.
            json.alternativeNames(reader(arrayOf("id"), arrayOf(), arrayOf("id")))
            fail()
        } catch (e: SerializationException) {
            assertEquals("The suggested name 'id' for property e2 is already one of the names for property e0 in Pt", e.message)
        }
        // Ignoring case, enum values that differ only in case clash.
        val colors = JsonElementReader(EnumValuesSerializer("C", Color.values(), null).getDescriptor())
        try {
            JsonContext(JsonSettings(true)).alternativeNames(colors)
            fail()
        } catch (e: SerializationException) {
            assertEquals("Enum values GREEN and Green of C differ only in case", e.message)
        }
    }

    @Test
    fun parserRendersTemplateWhenAsked() {
        // parseLater defers rendering until value is read.
        val greeting = Parser(mapOf("user" to mapOf("name" to "Ann"))).parseLater("Hi {{ user.name | upcase }}!")
        assertEquals("Hi ANN!", greeting.value)
    }

    /**
     * The listener throws for stream 5 only, and it passes each settings report on to onSettings.
     */
    private fun connect(out: BufferedSink, onSettings: (H2Settings) -> Unit = {}) = H2Connection("h2", out,
        object : H2Connection.Listener {
            override fun onStream(stream: H2Stream) {
                if (stream.id == 5) throw IOException("refused")
            }

            override fun onSettings(connection: H2Connection, settings: H2Settings) = onSettings(settings)
        }, TaskRunner.INSTANCE)

    private fun read(connection: H2Connection, frames: String) {
        H2Connection.ReaderRunnable(connection, Buffer().write(frames.decodeHex())).run()
        assertTrue(connection.taskQueue.idleLatch().await(5, TimeUnit.SECONDS))
    }

    @Test
    fun failingStreamListenerResetsTheStream() {
        val out = Buffer()
        val connection = connect(out)
        // The listener throws on stream 5, so the connection writes a reset instead of keeping the
        // stream.
        read(connection, "000000010400000005")
        // RST_STREAM on stream 5 with PROTOCOL_ERROR.
        assertEquals("00000403000000000500000001", out.readByteString().hex())
        assertTrue(connection.streams.isEmpty())
    }

    @Test
    fun peerSettingsAreMergedWrittenAndReportedOnTheTaskQueue() {
        val out = Buffer()
        val reported = mutableListOf<Pair<H2Settings, Thread>>()
        val connection = connect(out) { synchronized(reported) { reported += it to Thread.currentThread() } }
        // SETTINGS header table size 4096, HEADERS of streams 1 and 3, SETTINGS initial window 131070.
        read(connection, "000006040000000000000100001000" + "000000010400000001000000010400000003" +
            "00000604000000000000040001fffe")
        // Streams opened before the later SETTINGS frame take its initial window of 131070.
        assertEquals(listOf(131070L, 131070L), connection.streams.values.map { it.writeWindow })
        val merged = connection.peerSettings
        // The first frame's header table size, 4096, survives the merge with the second frame.
        assertEquals(listOf(4096, 131070), listOf(merged.values[1], merged.size()))
        assertSame(merged, reported.last().first)
        // The settings report never runs on the thread that read the frames.
        assertTrue(reported.none { it.second === Thread.currentThread() })
        assertEquals("000006040000000000000100001000" + "00000c040000000000000100001000" + "00040001fffe",
            out.readByteString().hex())
    }

    @Test
    fun failedSettingsWriteResetsEveryOpenStream() {
        // Every write to this sink throws.
        val broken = object : ForwardingSink(blackholeSink()) {
            override fun write(source: Buffer, byteCount: Long) = throw IOException("broken pipe")
        }
        val connection = connect(broken.buffer())
        read(connection, "000000010400000001000000010400000003")
        val open = connection.streams.values.toList()
        // The SETTINGS frame makes the connection write, the write fails, and so both streams
        // opened earlier get PROTOCOL_ERROR.
        read(connection, "00000604000000000000040001fffe")
        assertEquals(listOf(H2ErrorCode.PROTOCOL_ERROR, H2ErrorCode.PROTOCOL_ERROR), open.map { it.errorCode })
    }

    /**
     * Compares the drawable's intrinsic width and height with the expected pair.
     */
    private fun assertSize(width: Int, height: Int, drawable: Drawable) {
        assertEquals(width to height, drawable.intrinsicWidth to drawable.intrinsicHeight)
    }
}
