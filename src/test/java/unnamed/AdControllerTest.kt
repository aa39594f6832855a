/*
 * Exercises the AdController facade under Robolectric against the local backend held by the
 * TestServer rule. The tests cover entitlement expiry, country, EU and language lookup, device
 * registration with retries, network checks and error classification, and interstitial
 * continuations. They also cover store and system intents, permissions, saving and sharing files,
 * the install referrer and the Firebase app instance id. State passes between calls through Prefs,
 * the app's manifest meta-data bundle and the backend, so each test sets what it reads. The static
 * retry delays and SDK_INT are put back in finally blocks.
 */
package unnamed

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import backend.BackendServer
import com.google.firebase.analytics.FirebaseAnalytics
import io.fenteno.ext.Fenteno
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AdControllerTest {
    /**
     * The rule supplies the application, the running backend, the requests it received and polling
     * waits such as await and awaitWork.
     */
    @get:Rule val env = TestServer()
    private val app get() = env.app
    private fun activity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span,
     * which is how timeouts and retries are reached without real waiting.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The live meta-data bundle of the installed package; putting a value here changes what
     * AdController reads from the manifest on its next call.
     */
    private val meta get() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData

    @Test
    fun entitlementFollowsEachExpiryFormat() {
        assertFalse(AdController.isEntitled(app))
        // The expiry is the same date with each time suffix in turn: Z, milliseconds, an offset, a
        // time after a space, and no time at all.
        for (time in listOf("T10:00:00Z", "T10:00:00.000Z", "T10:00:00+02:00", " 10:00:00", "")) {
            Prefs.putBoolean("is_entitled", true)
            Prefs.putString("entitled_valid_until", "2099-01-31$time")
            assertTrue(time, AdController.isEntitled(app))
            Prefs.putString("entitled_valid_until", "2020-01-31$time")
            assertFalse(time, AdController.isEntitled(app))
            // A past expiry revokes the entitlement: is_entitled reads false even with true as the
            // default, and the expiry key is gone.
            assertFalse(Prefs.getBoolean("is_entitled", true) || Prefs.hasKey("entitled_valid_until"))
        }
        Prefs.putBoolean("is_entitled", true)
        assertTrue(AdController.isEntitled(app))
        // An expiry that cannot be parsed leaves the entitlement in place.
        Prefs.putString("entitled_valid_until", "next year")
        assertTrue(AdController.isEntitled(app))
    }

    @Test
    fun localeAndIdentity() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        // The SIM country "de" comes back upper-cased, and DE counts as an EU country.
        assertEquals("DE", AdController.getCountry(app))
        assertTrue(AdController.isEuUser(app))
        // Stored is_eu and country values take precedence over what the SIM says.
        Prefs.putBoolean("is_eu", false)
        assertFalse(AdController.isEuUser(app))
        Prefs.putString("country", "US")
        assertEquals("US", AdController.getCountry(app))

        AdController.setAppLanguage(app, "fr")
        assertEquals("fr", AdController.getLanguage(app))
        // Setting the language also updates the application's resource configuration.
        assertEquals("fr", app.resources.configuration.locales[0].language)

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        assertEquals("android-1", AdController.getDeviceId(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-2")
        // The first id read is cached, so a later ANDROID_ID change is not seen.
        assertEquals("android-1", AdController.getDeviceId(app))
    }

    @Test
    fun registerStoresIssuedTokenAndRetriesWhileServerIsDown() {
        val activity = activity()
        var calls = 0
        AdController.registerDeviceAsync(activity) { calls++ }
        // The callback runs once registration ends; the stored bearer token must be one that the
        // backend issued to a device.
        env.await { calls == 1 }
        assertTrue(AdController.hasBearerToken())
        assertTrue(env.backend.devices.containsKey(Prefs.getString("bearer_token", null)))
        val sent = JSONObject(env.received("/api/users/register").single().body)
        assertEquals(AdController.getDeviceId(app), sent.getString("device_id"))

        // The retry delays live in a static LongArray; setting every entry to 300 ms lets the
        // retries happen within the wait, and the saved copy restores them for other tests.
        val delays = ReflectionHelpers.getStaticField<LongArray>(AdController::class.java, "REGISTER_RETRY_DELAYS_MS")
        val saved = delays.copyOf()
        delays.fill(300)
        try {
            Prefs.remove("bearer_token")
            env.backend.stop()
            AdController.registerDeviceAsync(activity) { calls++ }
            // With the backend down the callback still runs, with no token stored, while retries
            // carry on in the background.
            env.await { calls == 2 }
            assertFalse(AdController.hasBearerToken())
            // The new server listens on the same port, so a later retry reaches it and stores a
            // token.
            env.backend = BackendServer.start(BackendServer.DEFAULT_PORT)
            env.await { AdController.hasBearerToken() }
            assertTrue(env.backend.devices.containsKey(Prefs.getString("bearer_token", null)))
        } finally {
            saved.copyInto(delays)
        }
    }

    @Test
    fun networkFromCapabilitiesAndNoiseRules() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertTrue(AdController.isNetworkAvailable(app))
        // Capabilities with neither INTERNET nor VALIDATED mean no network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertFalse(AdController.isNetworkAvailable(app))

        var wrapped: Exception = SocketTimeoutException()
        repeat(4) { wrapped = RuntimeException(wrapped) }
        // The cause chain is followed only to a limited depth: the SocketTimeoutException four
        // causes down is found, but five causes down it is not.
        assertTrue(AdController.isConnectivityNoise(wrapped))
        assertFalse(AdController.isConnectivityNoise(RuntimeException(wrapped)))
        assertTrue(AdController.isConnectivityNoise(IOException(UnknownHostException())))
        // Messages are matched without regard to case.
        assertTrue(AdController.isConnectivityNoise(IllegalStateException("x: unable to RESOLVE HOST")))
        assertFalse(AdController.isConnectivityNoise(IllegalStateException("bad state")))

        AdController.reportSuppressedNoise(app, "test", IOException("m".repeat(200)))
        val (name, params) = FirebaseAnalytics.getInstance(app).loggedEvents.last()
        assertEquals("bas_noise_suppressed", name)
        // The 200-character message is cut to its first 90 characters in the logged event.
        assertEquals("m".repeat(90), params!!.getString("message"))
    }

    @Test
    fun unvalidatedNetworkIsProbedAtTheSetAddressThenGivenAGracePeriod() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        // INTERNET without VALIDATED makes isNetworkAvailable probe, instead of answering from the
        // capabilities alone.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The probe's HTTP check (generate_204) meets a closed local proxy port instead of leaving this machine.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "1")
        try {
            // Port 0 takes any free port. The connection made by the check waits in the backlog of
            // one, so accepting after the check still finds it, and the 5 s timeout bounds that
            // wait.
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { probe ->
                meta.putString("com.zaldeno.core.PING_ADDRESS", "127.0.0.1:${probe.localPort}")
                assertTrue(AdController.isNetworkAvailable(app))
                probe.soTimeout = 5000
                probe.accept().close()
            }
            // The probe also asked the backend's /api/up once.
            assertEquals(1, env.received("/api/up").size)

            // The ping socket is closed by now and the backend address points at port 1, so
            // nothing answers.
            meta.putString("com.zaldeno.core.BASE_URL", "http://127.0.0.1:1")
            val start = SystemClock.elapsedRealtime()
            // The check runs off the main thread because it waits on the looper clock, which only
            // the loop below advances.
            val answer = Executors.newSingleThreadExecutor().run {
                submit<Boolean> { AdController.isNetworkAvailable(app) }.also { shutdown() }
            }
            // The looper clock moves on while the probe polls for validation (at most 10 minutes of it).
            repeat(6000) {
                if (!answer.isDone) {
                    idle(100)
                    Thread.sleep(10)
                }
            }
            assertFalse(answer.get(1, TimeUnit.SECONDS))
            // The false answer came only after at least 4 s of the looper clock had passed.
            assertTrue(SystemClock.elapsedRealtime() - start >= 4000)
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test
    fun adsLoadThroughManagersAndContinuationRunsOnce() {
        // Ads are loaded only after the background start-up has run; each manager keeps its loaded
        // ads in adMap, keyed by unit id.
        runBlocking { AdController.runInBackground(app) }
        val activity = activity()
        AdController.preloadInterstitial(activity)
        AdController.preloadRewardedAd(activity)
        idle()
        assertNotNull(InterstitialAdManager.adMap["interstitial-main"])
        assertNotNull(RewardedAdManager.adMap["rewarded-main"])

        var runs = 0
        // Sets the interstitial unit id, asks for a show with a continuation, runs the scenario in
        // then, idles 20 s and checks that the continuation ran exactly once more.
        fun show(adId: String?, then: () -> Unit = { idle(20_000) }) {
            meta.putString("com.zaldeno.core.ADMOB_INTERSTITIAL_ID", adId)
            val before = runs
            AdController.showInterstitialThen(activity(), { runs++ }, true)
            then()
            idle(20_000)
            assertEquals(before + 1, runs)
        }
        show("interstitial-main") { // shown, still on screen past the 15 s watchdog, then closed by the user
            val ad = ShadowDialog.getLatestDialog()
            idle(20_000)
            // An ad still showing after the 15 s watchdog holds the continuation back until the ad
            // is closed.
            assertTrue(ad.isShowing)
            assertEquals(0, runs)
            ad.dismiss()
        }
        show("invalid-interstitial") { assertEquals(1, runs) } // load failure: no fill
        // Marking the unit as loading makes the show wait for a load that never answers.
        InterstitialAdManager.loadingMap["stuck"] = true
        show("stuck") { // no answer: the loading dialog stays until the 15 s watchdog
            val loading = ShadowDialog.getLatestDialog()
            // The continuation has not yet run for this show while the loading dialog is up.
            assertTrue(loading.isShowing && runs == 2)
            idle(20_000)
            assertFalse(loading.isShowing)
        }
        // With no unit id, and later with an entitled user, the continuation still runs exactly
        // once.
        show(null) // no ad id
        Prefs.putBoolean("is_entitled", true)
        show("interstitial-main") // ad-free
    }

    @Test
    fun storeAndSystemCalls() {
        val activity = activity()
        AdController.openManageSubscriptions(activity, "pro&year")
        // The product id is URL-encoded, so & becomes %26, and the package name is appended.
        assertEquals(
            "https://play.google.com/store/account/subscriptions?sku=pro%26year&package=com.zaldeno.core",
            shadowOf(activity).nextStartedActivity.dataString
        )
        // Opening subscription management also sets skip_onfocus_paywall, which
        // enableOnFocusPaywall clears.
        assertTrue(Prefs.getBoolean("skip_onfocus_paywall", false))
        AdController.enableOnFocusPaywall(activity)
        assertFalse(Prefs.getBoolean("skip_onfocus_paywall", true))

        assertEquals(AppMetadata.readString(app, "com.zaldeno.core.APP_URL"), AdController.getAppUrl(app))
        File(app.filesDir, "offline_build").mkdirs()
        File(app.filesDir, "offline_build/index.html").writeText("<html/>")
        Prefs.putBoolean("build_package_enabled", true)
        Prefs.putBoolean("build_available", true)
        // With an offline build on disk and both flags set, the URL points at the offline index
        // instead of APP_URL.
        assertEquals("https://bas.offline/index.html", AdController.getAppUrl(app))
        assertFalse(AdController.isDebugBuild(app))
        assertNotNull(AdController.getAppIcon(app))

        val nm = app.getSystemService(NotificationManager::class.java)
        nm.notify(1, Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build())
        AdController.cancelNotifications(activity)
        // The posted notification is removed, leaving none.
        assertEquals(0, shadowOf(nm).size())
    }

    @Test
    fun permissions() {
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(declared.toList().containsAll(listOf(ACTIVITY_RECOGNITION, POST_NOTIFICATIONS)))
        // Both permissions are declared but not granted until the shadow grants them.
        assertFalse(AdController.hasActivityRecognitionPermission(app))
        assertFalse(AdController.hasNotificationPermission(app))
        val activity = activity()
        AdController.requestActivityRecognitionPermission(activity)
        // The request asks for activity recognition only.
        assertArrayEquals(arrayOf(ACTIVITY_RECOGNITION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION, POST_NOTIFICATIONS)
        assertTrue(AdController.hasActivityRecognitionPermission(app))
        assertTrue(AdController.hasNotificationPermission(app))
    }

    @Test
    fun savesWriteBytesAndSharesStartChooser() {
        val activity = activity()
        val bytes = byteArrayOf(1, 2, 3)
        val resolver = shadowOf(activity.contentResolver)
        val out = ByteArrayOutputStream()
        // The first insert into Downloads gets id 1, so this stream receives the bytes written for
        // that insert.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out)
        assertTrue(AdController.saveFileToDownloads(activity, bytes, "a.txt", "text/plain"))
        assertArrayEquals(bytes, out.toByteArray())
        val values = resolver.insertStatements.single().contentValues
        // Exactly one insert is made, and it places the file under the Downloads relative path.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.Downloads.RELATIVE_PATH))

        // An SDK level of P takes the path that writes the file straight into the public Movies
        // directory; the level is set back to 35 afterwards.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertTrue(AdController.saveVideoToGallery(activity, bytes, "v.mp4"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        assertArrayEquals(bytes, File(movies, "v.mp4").readBytes())

        val uri = Uri.parse("content://com.zaldeno.core.files/p.png")
        AdController.shareImage(activity, "Share", "Subject", "Body", uri)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The shared text is the body, a blank line, the store link for the package and another
        // blank line.
        assertEquals("Body\n\nhttps://play.google.com/store/apps/details?id=com.zaldeno.core\n\n", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun installReferrerMergedTypedAndUploaded() {
        env.register()
        Prefs.putString("install_referrer", "a=1&b=2")
        // The new referrer is merged into the stored one: b takes the new value 3, c is added, and
        // then country and is_eu are appended.
        AdController.enqueueInstallReferrerUpload(app, "b=3&c=4", 0, 0)
        val referrer = "a=1&b=3&c=4&country=US&is_eu=false"
        assertEquals(referrer, Prefs.getString("install_referrer", null))
        val attributes = Fenteno.userDataStorage.userData.userAttributes.associate { it.key to it.value }
        // The values become typed user attributes: digits become Ints and false becomes a Boolean,
        // while US stays a String.
        assertEquals(listOf(1, 3, 4, "US", false), listOf("a", "b", "c", "country", "is_eu").map { attributes[it] })
        // The upload runs as work named install_referrer_upload and sends the merged string.
        env.awaitWork("install_referrer_upload")
        assertEquals(referrer, JSONObject(env.received("/api/users/referrer").single().body).getString("referrer"))
    }

    @Test
    fun analyticsAppInstanceId() {
        var id: String? = null
        // Unconfined starts the coroutine on this thread, but the id arrives only after a
        // suspension, so the test polls for it.
        CoroutineScope(Dispatchers.Unconfined).launch { id = AdController.getAnalyticsAppInstanceId(app) }
        env.await { id != null }
        assertEquals(FirebaseAnalytics.getInstance(app).appInstanceId.result, id)

        // With analytics collection off, the id comes back null; collection is switched on again
        // because the Firebase instance is shared.
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(false)
        try {
            var answered = false
            CoroutineScope(Dispatchers.Unconfined).launch { id = AdController.getAnalyticsAppInstanceId(app); answered = true }
            env.await { answered }
            assertEquals(null, id)
        } finally {
            FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true)
        }
    }
}
