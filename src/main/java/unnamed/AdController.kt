/*
 * Collects app-wide start-up, ad, connectivity, entitlement, media and sharing helpers in one
 * companion object, so every caller shares the same static state. Start-up goes through
 * runInBackground, which uses startMutex to initialize MobileAds and Fenteno once and then
 * registers the device with the backend. A failed registration is handed to a retry loop in
 * backgroundSdkScope. MobileAds' init answer releases any ad loads parked with holdAdLoad.
 * Interstitial and rewarded ads are cached per Activity, and showInterstitialThen runs the
 * caller's continuation after the ad closes, fails or times out. The referrer merge feeds Fenteno
 * attributes and a WorkManager upload.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zaldeno.core.workers.InstallReferrerUploadWorker
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.Fenteno
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLDecoder
import java.net.UnknownHostException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds no instance state: every field and method sits in the companion object and is reached
 * statically, so all state below is process-wide.
 */
class AdController {
    companion object {
        private var isStarted = false
        /**
         * Set before MobileAds.initialize is called, so a second startSdks never initializes
         * again, even if the first answer is still pending.
         */
        private var isMobileAdsInitialized = false
        /**
         * Set by releaseHeldAdLoads when MobileAds reports not ready, and cleared again by a later
         * success. Together with isMobileAdsReady it makes holdAdLoad stop queueing.
         */
        @Volatile
        private var isMobileAdsUnavailable = false
        private var isAppLovinInitialized = false
        /**
         * Set only after ZaldeNo.start returns without throwing, so a start that threw is tried
         * again on the next startSdks.
         */
        private var isFentenoInitialized = false
        private var isObserverAdded = false
        /**
         * One cached instance, shared by preloadRewardedAd and later users from the same Activity.
         * getOrCreateRewardedAd replaces it when the Activity changes.
         */
        private var rewarded: RewardedAd? = null
        /**
         * Shared by preloadInterstitial and showInterstitialThen, so a preload and a later show
         * from the same Activity use one object.
         */
        private var interstitial: InterstitialAd? = null
        // Activity context the cached ads were created with, so a rotation can rebind them
        private var rewardedActivity: WeakReference<Activity>? = null
        /**
         * Compared by identity in getOrCreateInterstitial. A reference whose Activity has been
         * collected yields null, which counts as a different Activity.
         */
        private var interstitialActivity: WeakReference<Activity>? = null

        /**
         * Serializes startSdks, so concurrent calls from several Activities cannot initialize the
         * SDKs twice or register the device in parallel.
         */
        private val startMutex = Mutex()

        // A scope that outlives the calling Activity.
        val backgroundSdkScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        /**
         * Kept so registerDeviceIfNeeded can see a retry loop that is still running and avoid
         * starting a second one.
         */
        private var registerRetryJob: Job? = null
        // Delays between register retries: 15s, 30s, 60s, 2m, 5m.
        private val REGISTER_RETRY_DELAYS_MS = longArrayOf(
            15_000L, 30_000L, 60_000L, 120_000L, 300_000L
        )

        // Message fragments that mark an error as a recoverable network condition.
        // Matched with contains(), ignoring case.
        private val CONNECTIVITY_NOISE_MARKERS = listOf(
            "No address associated with hostname",
            "Unable to resolve host",
            "EAI_NODATA",
            "Read timed out",
            "Connection reset",
            "Software caused connection abort",
            "failed to connect",
            "Unable to parse TLS packet header",
            "Unexpected response code for CONNECT",
            "Configuration is taking too long"
        )

        // A message that consists of nothing but an endpoint, "host:port".
        private val ENDPOINT_ONLY_MESSAGE = Regex("^[\\w.\\-/\\[\\]:%]+:\\d{2,5}$")

        // The "(port N)" part of a connect-timeout message.
        private val OKHTTP_CONNECT_TIMEOUT = Regex("\\(port \\d{1,5}\\)")

        /**
         * Checks in this order: the manifest override, then the stored flag, then the optional
         * expiry. An expired entitlement is cleared from Prefs as a side effect, so later calls
         * return false without parsing again.
         */
        fun isEntitled(context: Context): Boolean {
            // Only the exact string "1" forces entitlement. Any other value, or none, falls
            // through to Prefs.
            val fake = AppMetadata.readString(context, "com.zaldeno.core.FAKE_ENTITLED")
            if (fake != null && fake == "1") {
                return true
            }

            // A missing key counts as not entitled.
            val isEntitled = Prefs.getBoolean("is_entitled", false)
            if (!isEntitled) {
                AdLogger.log("Is entitled: false")
                return false
            }

            // Check if entitlement has expiry and whether it's still valid
            val entitledValidUntil = Prefs.getString("entitled_valid_until", null)
            // Without an expiry key, the entitlement is treated as lifetime.
            if (entitledValidUntil != null) {
                try {
                    // An expiry that matches none of the formats comes back as null rather than
                    // throwing. The date check is then skipped, and the method reports entitled.
                    val expiryDate = parseEntitlementDate(entitledValidUntil)
                    val now = Date()
                    
                    // The comparison is strict. At the exact expiry instant, now.after is false,
                    // so the entitlement still counts as valid.
                    if (expiryDate != null && now.after(expiryDate)) {
                        AdLogger.log("Entitlement expired at $entitledValidUntil, current time: $now")
                        // Clear expired entitlement
                        Prefs.putBoolean("is_entitled", false)
                        Prefs.remove("entitled_valid_until")
                        return false
                    }
                    
                    AdLogger.log("Is entitled: true (expires at $entitledValidUntil)")
                    return true
                } catch (e: Exception) {
                    // parseEntitlementDate catches ParseException itself, so this branch only sees
                    // other exceptions. Those are also treated as still entitled.
                    Log.e("BAS (ExampleStudio)", "Error parsing entitlement expiry date: $entitledValidUntil", e)
                    // If we can't parse the date, assume it's still valid
                    AdLogger.log("Is entitled: true (unlimited - invalid date format)")
                    return true
                }
            }
            
            // No expiry date means lifetime access
            AdLogger.log("Is entitled: true (unlimited)")
            return true
        }

        /**
         * A stored "is_eu" value always wins. The country lookup only supplies the default when
         * nothing is stored.
         */
        fun isEuUser(context: Context): Boolean {
            val country = getCountry(context)
            val defaultIsEu = CountryUtils.isEu(country)
            return Prefs.getBoolean("is_eu", defaultIsEu)
        }

        /**
         * An empty stored token counts the same as a missing one, so registration is attempted
         * again.
         */
        fun hasBearerToken(): Boolean {
            val bearerToken = Prefs.getString("bearer_token", null)
            return !bearerToken.isNullOrEmpty()
        }

        /**
         * Its only caller, startSdks, runs under startMutex. That keeps the check and the
         * assignment of registerRetryJob from racing with another start-up.
         */
        private fun registerDeviceIfNeeded(context: Context) {
            if (hasBearerToken()) return
            // A loop that finished, whether it succeeded or gave up, is no longer active, so a
            // later start can launch a fresh one.
            if (registerRetryJob?.isActive == true) return

            // applicationContext: no Activity/window reference survives this call site
            val appContext = context.applicationContext
            // The job runs in backgroundSdkScope, not the Activity's scope. It therefore keeps
            // retrying after the Activity is destroyed and does not hold startMutex while it
            // waits.
            registerRetryJob = backgroundSdkScope.launch {
                retryRegisterDevice(appContext)
            }
        }

        /**
         * Ad-free builds and a missing ad ID both return quietly. Otherwise the cached instance
         * for this Activity is loaded with no callback, ready for showInterstitialThen.
         */
        fun preloadInterstitial(activity: Activity) {
            if (AppMetadata.isAdFree(activity)) {
                return
            }
            val adId = AppMetadata.readString(activity, "com.zaldeno.core.ADMOB_INTERSTITIAL_ID")
            if (adId.isNullOrEmpty()) {
                Log.w("BAS (ExampleStudio)", "Interstitial ad ID is null or empty, skipping preload.")
                return
            }
            AdLogger.log("Preloading interstitial ad.")
            // Reuses the cached interstitial when it belongs to this same Activity. Otherwise it
            // creates and caches a new one.
            getOrCreateInterstitial(activity, adId).load(null)
        }

        /**
         * Same flow as preloadInterstitial, but for the rewarded ad ID and cache.
         */
        fun preloadRewardedAd(activity: Activity) {
            if (AppMetadata.isAdFree(activity)) {
                return
            }
            val adId = AppMetadata.readString(activity, "com.zaldeno.core.ADMOB_REWARDED_ID")
            if (adId.isNullOrEmpty()) {
                Log.w("BAS (ExampleStudio)", "Rewarded ad ID is null or empty, skipping preload.")
                return
            }
            AdLogger.log("Preloading rewarded ad.")
            getOrCreateRewardedAd(activity, adId).load(null)
        }

        // Ad loads requested before MobileAds finished initializing; replayed once it has.
        private val adLoadsWaitingForMobileAds = mutableListOf<() -> Unit>()
        // True once MobileAds has initialized successfully. Gates ad loads - see holdAdLoad.
        @Volatile
        private var isMobileAdsReady = false

        /**
         * Called once from the MobileAds init callback. It records the outcome and then hands
         * every queued load to AdLoadRunner. Loads run even when init failed, because after either
         * outcome holdAdLoad stops queueing.
         */
        private fun releaseHeldAdLoads(initialized: Boolean) {
            val toRelease: List<() -> Unit>
            // Uses the same lock as holdAdLoad. A load is therefore either queued before the
            // snapshot and released here, or refused because a flag is already set. None can be
            // stranded in the list.
            synchronized(adLoadsWaitingForMobileAds) {
                if (initialized) {
                    isMobileAdsReady = true
                    // A late success after a failure wins - the SDK eventually came up.
                    isMobileAdsUnavailable = false
                } else {
                    isMobileAdsUnavailable = true
                }
                // Copies and clears the list inside the lock. Loads are then started outside it,
                // so a load that calls holdAdLoad cannot deadlock.
                toRelease = adLoadsWaitingForMobileAds.toList()
                adLoadsWaitingForMobileAds.clear()
            }
            if (toRelease.isNotEmpty()) {
                AdLogger.log("[ads] Releasing ${toRelease.size} held ad load(s), MobileAds ready=$initialized")
            }
            // Example: three loads held and init fails. isMobileAdsUnavailable becomes true, all
            // three still run, and later holdAdLoad calls return false so callers load directly.
            for (load in toRelease) AdLoadRunner.execute(load)
        }

        @Volatile
        private var lastKnownNetworkAvailable: Boolean? = null

        /**
         * Blocks the calling thread with socket and HTTP probes, so call it off the main thread.
         * Worst case, with INTERNET but no validation, is about 3s of socket connects, plus 3s for
         * the API probe, plus 4s of validation polling.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val result = checkNetworkCapabilities(connectivityManager, context)
            lastKnownNetworkAvailable = result
            return result
        }

        /**
         * The decision order is: no manager, network or capabilities means false. A VPN always
         * goes to the probes. Validated INTERNET is true. Unvalidated INTERNET is probed and then
         * polled. No INTERNET is false.
         */
        private fun checkNetworkCapabilities(
            connectivityManager: ConnectivityManager?,
            context: Context
        ): Boolean {
            if (connectivityManager == null) return false

            // activeNetwork is null when the device has no default network, for example in
            // airplane mode.
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
                ?: return false

            // These are read before the VPN check but only used after it. A VPN is probed even
            // when Android marks it VALIDATED.
            val internetAvailable = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            // A VPN cannot report the underlying network's validation status, so verify it with a ping.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                AdLogger.log("[isNetworkAvailable] Active network is a VPN - verifying with a ping")
                return pingConnectivity(context)
            }

            // Trust Android's own validation whenever it's available.
            if (internetAvailable && validated) return true

            // Example: a captive portal network has INTERNET but not VALIDATED. The probe fails,
            // and then awaitNetworkValidation waits up to VALIDATION_GRACE_MS for Android to
            // validate it.
            if (internetAvailable) {
                // INTERNET is set but the network is not VALIDATED: probe it ourselves, and if
                // that fails give Android a short grace period to validate it.
                if (pingConnectivity(context)) return true
                // Passes the same manager, so the poll re-reads whatever network is active at that
                // moment.
                return awaitNetworkValidation(connectivityManager)
            }

            // No INTERNET capability at all.
            return false
        }

        // Blocking poll until Android reports the active network as validated or the grace period ends.
        private fun awaitNetworkValidation(connectivityManager: ConnectivityManager): Boolean {
            // With 4000ms grace and 500ms polls, the capabilities are read about nine times: at
            // start, then every half second until the deadline.
            val deadline = SystemClock.elapsedRealtime() + VALIDATION_GRACE_MS
            while (true) {
                val found: Boolean
                try {
                    // Losing the active network during the wait ends the poll at once with false.
                    val net = connectivityManager.activeNetwork ?: return false
                    val caps = connectivityManager.getNetworkCapabilities(net)
                    found = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                } catch (e: Exception) {
                    Log.w("BAS (ExampleStudio)", "[isNetworkAvailable] Could not re-read capabilities: ${e.message}")
                    return false
                }
                if (found) {
                    AdLogger.log("[isNetworkAvailable] Android validated the network after our probe")
                    return true
                }
                // The deadline check sits after the read, so there is always one read at or past
                // the deadline before giving up.
                if (SystemClock.elapsedRealtime() >= deadline) return false
                try {
                    Thread.sleep(VALIDATION_POLL_MS)
                } catch (e: InterruptedException) {
                    // Restore the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }

        /**
         * Tries socket targets in order until one connects, then confirms with the HTTP 204 check.
         * If no socket connects, or the 204 check fails, the backend's /api/up probe has the final
         * say.
         */
        private fun pingConnectivity(context: Context): Boolean {
            // A configured ping address replaces both defaults rather than being added to them.
            // let(::listOf) wraps the single pair into a one-element list.
            val targets = AppMetadata.pingAddress(context)?.let(::listOf) ?: listOf(
                byteArrayOf(8, 8, 8, 8) to 53,
                byteArrayOf(1, 1, 1, 1) to 443
            )
            // Each connect is bounded at 1500ms. With two unreachable defaults, up to 3s passes
            // before the API probe.
            for ((ipBytes, port) in targets) {
                try {
                    Socket().use { socket ->
                        socket.connect(
                            InetSocketAddress(InetAddress.getByAddress(ipBytes), port),
                            1500
                        )
                    }
                } catch (e: Exception) {
                    AdLogger.log("[isNetworkAvailable] ${InetAddress.getByAddress(ipBytes).hostAddress}:$port unreachable: ${e.message}")
                    continue
                }
                // A socket connected - do the HTTP check so captive portals are still caught.
                if (pingGenerate204()) return true
                // After one successful connect, the remaining targets are skipped even if the 204
                // check failed. The API probe runs next.
                break
            }
            // Reached when every socket connect failed or the 204 check after a connect failed.
            return pingApiUp(context)
        }

        /**
         * Probes our backend's /api/up endpoint on a daemon thread, bounded by a hard timeout.
         */
        private fun pingApiUp(context: Context): Boolean {
            // A base URL that cannot form a URL means the probe reports offline without starting a
            // thread.
            val url = try {
                URL(AppMetadata.baseUrl(context) + "/api/up")
            } catch (e: Exception) {
                return false
            }
            // Runs the probe through a FutureTask, so the caller can wait with a hard timeout
            // regardless of how the probe's own connection timeouts behave.
            val task = FutureTask(ApiUpProbe(url))
            val thread = Thread(task, "bas-api-probe")
            // As a daemon, a probe still stuck after the timeout does not keep the JVM alive.
            thread.isDaemon = true
            thread.start()
            return try {
                // Waits at most OUR_API_PROBE_TIMEOUT_MS. A TimeoutException, an
                // ExecutionException from the probe, or an interrupt all land in the catch below
                // as offline.
                val result = task.get(OUR_API_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                if (result) AdLogger.log("[isNetworkAvailable] Our API answered - online")
                result
            } catch (e: Exception) {
                // cancel(true) interrupts the probe thread so it can stop early. The result is
                // already decided either way.
                task.cancel(true)
                AdLogger.log("[isNetworkAvailable] Our API did not answer: ${e.javaClass.simpleName}")
                false
            }
        }

        /**
         * Only an exact 204 counts as online. A portal that answers 200 or redirects makes this
         * return false, as does any exception or a 3s timeout.
         */
        private fun pingGenerate204(): Boolean {
            return try {
                val url = URL("https://clients3.google.com/generate_204")
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                // HEAD asks for no body, and useCaches=false keeps a cached answer from standing
                // in for a live one.
                connection.requestMethod = "HEAD"
                connection.useCaches = false
                val responseCode = connection.responseCode
                connection.disconnect()
                responseCode == HttpURLConnection.HTTP_NO_CONTENT
            } catch (e: Exception) {
                AdLogger.log("[pingConnectivityCheck] Ping failed: ${e.message}")
                false
            }
        }

        /**
         * Runs runnable once in every path that reaches it. Directly when the build is ad-free,
         * the Activity is finishing or destroyed, or no ID is set. Otherwise after the ad is
         * dismissed, fails to show, fails to load, or the watchdog fires before onLoad.
         */
        fun showInterstitialThen(activity: Activity, runnable: Runnable, withLoadingDialog: Boolean) {
            if (AppMetadata.isAdFree(activity)) {
                runnable.run()
                return
            }
            // Showing a dialog or an ad on a finishing Activity would fail, so the continuation
            // runs straight away.
            if (activity.isFinishing || activity.isDestroyed) {
                runnable.run()
                return
            }

            val adId = AppMetadata.readString(activity, "com.zaldeno.core.ADMOB_INTERSTITIAL_ID")
            if (adId.isNullOrEmpty()) {
                Log.w("BAS (ExampleStudio)", "Interstitial ad ID is null or empty, continuing without an ad.")
                runnable.run()
                return
            }

            // The dialog is shown before the load starts and is dismissed when the ad appears or
            // when proceed runs, whichever comes first.
            val dialog: Dialog? = if (withLoadingDialog) {
                Dialog(activity).apply {
                    setContentView(R.layout.loading_advertisement)
                    window?.setBackgroundDrawable(
                        ColorDrawable(
                            activity.getColor(R.color.transparentColor)
                        )
                    )
                    window?.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    show()
                }
            } else {
                null
            }

            // Wall-clock start time, used only to report the load duration in the two log calls
            // below.
            val loadStartedAt = System.currentTimeMillis()
            val ad = getOrCreateInterstitial(activity, adId)
            // A handler private to this call. Clearing its queue in proceed touches only this
            // call's watchdog.
            val handler = Handler(Looper.getMainLooper())
            // Captured by the lambdas and anonymous callbacks below, so they all share one state.
            var loadState = 0

            // Runs the continuation exactly once, whichever of the watchdog or the ad callbacks gets here first.
            val proceed = fun() {
                // loadState has three states: 0 while the load is pending, 2 once onLoad has
                // taken over, and 1 once the continuation has run. Only 1 stops proceed, which is
                // why the check comes first. Clearing the handler here removes the pending
                // watchdog. The handler is private to this call, so no other posts are touched.
                if (loadState == 1) return
                loadState = 1
                handler.removeCallbacksAndMessages(null)

                dismissLoadingDialog(dialog, activity)
                runnable.run()
            }

            // Example: no load answer within 15s. The watchdog runs proceed, loadState becomes 1,
            // and a load that finishes later returns early in onLoad without showing the ad.
            val watchdog = Runnable {
                proceed()
            }
            // The watchdog is armed before load so that an immediate load callback can still
            // remove it.
            handler.postDelayed(watchdog, AD_DIALOG_WATCHDOG_MS)

            ad.load(object : InterstitialAdLoadCallback() {
                // Once the watchdog is removed, only the full-screen callbacks below can run the
                // continuation.
                override fun onLoad() {
                    // The continuation already ran, through the watchdog, so the late ad is not
                    // shown.
                    if (loadState == 1) return
                    loadState = 2
                    // The ad answered, so the watchdog no longer bounds the wait.
                    handler.removeCallbacks(watchdog)

                    AdPerformanceLogger.logAdLoadedAndShow(
                        activity, 0, "interstitial",
                        System.currentTimeMillis() - loadStartedAt,
                        withLoadingDialog
                    )

                    // The callback is set before show, so the dismiss and failure events of this
                    // display reach proceed.
                    ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            proceed()
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Hides the loading dialog once the ad covers the screen. The later
                            // proceed call finds it no longer showing and skips the dismiss.
                            dismissLoadingDialog(dialog, activity)
                        }

                        override fun onAdFailedToShowFullScreenContent(error: AdError) {
                            proceed()
                        }
                    })
                    // Shown on the Activity that requested it, which is also the one the cached ad
                    // was created for.
                    ad.show(activity)
                }

                // The failure is logged even when the watchdog already ran proceed. The proceed
                // call below then returns at once.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    AdPerformanceLogger.logAdLoadFailure(
                        activity, 0, "interstitial", error,
                        System.currentTimeMillis() - loadStartedAt
                    )
                    // After the watchdog has fired, loadState is 1 and this call does nothing
                    // further.
                    proceed()
                }
            })
        }

        /**
         * Tries each format in order with strict parsing in UTC. Example: a value ending in
         * ".SSSZ" fails the first format at the '.', then matches the second. A value with a
         * "+hh:mm" offset fails the first two and matches the third.
         */
        private fun parseEntitlementDate(dateString: String): Date? {
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss'Z'",      // ISO 8601 with Z timezone
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",  // ISO 8601 with milliseconds
                "yyyy-MM-dd'T'HH:mm:ssXXX",      // ISO 8601 with timezone offset
                "yyyy-MM-dd HH:mm:ss",           // Simple date-time format
                "yyyy-MM-dd"                     // Simple date format
            )
            
            // parse(String) does not need to consume the whole input. The final "yyyy-MM-dd"
            // format therefore accepts any value that starts with a date, giving midnight UTC of
            // that day.
            for (format in formats) {
                try {
                    // A new formatter is made for each attempt. SimpleDateFormat holds parse state
                    // and is not thread-safe, so none is shared.
                    val sdf = SimpleDateFormat(format, Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    // Non-lenient parsing rejects out-of-range fields, such as month 13, instead
                    // of rolling them into the next year.
                    sdf.isLenient = false
                    val date = sdf.parse(dateString)
                    if (date != null) {
                        return date
                    }
                } catch (e: ParseException) {
                    // Try next format
                }
            }
            
            Log.w("BAS (ExampleStudio)", "Entitlement expiry '$dateString' matched none of the known formats")
            return null
        }

        /**
         * Returns the cached interstitial only when it was created for this exact Activity. After
         * a rotation or an Activity switch, a new instance replaces the cache, and the old one is
         * no longer referenced from here.
         */
        private fun getOrCreateInterstitial(activity: Activity, adId: String): InterstitialAd {
            val existing = interstitial
            if (existing != null) {
                // Identity comparison. A cleared weak reference returns null, which never equals
                // the Activity, so a new ad is created.
                if (interstitialActivity?.get() === activity) return existing
                AdLogger.log("Rebinding interstitial to the current Activity")
            }
            val created = InterstitialAd(activity, adId)
            interstitial = created
            interstitialActivity = WeakReference(activity)
            return created
        }

        /**
         * Same caching rule as getOrCreateInterstitial, applied to the rewarded ad and its own
         * weak reference.
         */
        private fun getOrCreateRewardedAd(activity: Activity, adId: String): RewardedAd {
            val existing = rewarded
            if (existing != null) {
                if (rewardedActivity?.get() === activity) return existing
                AdLogger.log("Rebinding rewarded ad to the current Activity")
            }
            val created = RewardedAd(activity, adId)
            rewarded = created
            rewardedActivity = WeakReference(activity)
            return created
        }

        /**
         * May be called more than once for the same dialog, for example on show and again on
         * dismiss. Only the first call that finds it showing dismisses it.
         */
        fun dismissLoadingDialog(dialog: Dialog?, activity: Activity) {
            // Covers both a null dialog (no loading dialog requested) and one already dismissed.
            if (dialog?.isShowing != true) return
            // The Activity can be gone before the watchdog (or a slow load callback)
            // gets here - dismissing then throws "not attached to window manager".
            if (activity.isFinishing || activity.isDestroyed) {
                AdLogger.log("Ad loading dialog outlived its Activity - skipping dismiss")
                return
            }
            try {
                dialog.dismiss()
            } catch (e: IllegalArgumentException) {
                Log.w("BAS (ExampleStudio)", "Ad loading dialog was already detached: ${e.message}")
            }
        }

        /**
         * Returns true when the load was queued and will run after MobileAds answers. Returns
         * false when the caller must run it now, because MobileAds has already answered either
         * way.
         */
        fun holdAdLoad(load: () -> Unit): Boolean {
            synchronized(adLoadsWaitingForMobileAds) {
                // The flags are read under the same lock releaseHeldAdLoads writes them in, so a
                // load is never queued after the release snapshot.
                if (isMobileAdsReady || isMobileAdsUnavailable) return false
                adLoadsWaitingForMobileAds.add(load)
                AdLogger.log("[ads] MobileAds not ready yet - holding an ad load (${adLoadsWaitingForMobileAds.size} waiting)")
                return true
            }
        }

        /**
         * Only writes the "skip_onfocus_paywall" flag. The context parameter is not used.
         */
        fun skipOnFocusPaywall(context: Context) {
            AdLogger.log("Skip onfocus paywall")
            Prefs.putBoolean("skip_onfocus_paywall", true)
        }

        /**
         * Clears the flag set by skipOnFocusPaywall.
         */
        fun enableOnFocusPaywall(context: ComponentActivity) {
            AdLogger.log("Enable onfocus paywall")
            Prefs.putBoolean("skip_onfocus_paywall", false)
        }

        /**
         * Changes both the JVM default locale and the application resources' configuration, then
         * persists the name so getLanguage returns it ahead of the system locale.
         */
        fun setAppLanguage(context: Context, localeName: String) {
            // Update the default locale
            val locale = Locale(localeName)
            Locale.setDefault(locale)

            // Update the configuration
            val appContext = context.applicationContext
            val configuration = Configuration(appContext.resources.configuration)
            configuration.setLocale(locale)
            // Only the application context's resources are updated here. Contexts already created
            // elsewhere keep their own configuration.
            appContext.resources.updateConfiguration(configuration, appContext.resources.displayMetrics)

            // Store the language preference
            Prefs.putString("language", localeName)
        }

        /**
         * The product ID is URL-encoded so unusual characters cannot break the query string.
         */
        fun openManageSubscriptions(context: ComponentActivity, productId: String) {
            val url = "https://play.google.com/store/account/subscriptions?sku=" + Uri.encode(productId) + "&package=" +
                    context.applicationContext.packageName
            AdLogger.log("Trigger manage subscriptions: $url")
            // The skip flag is set before leaving the app for the store page.
            skipOnFocusPaywall(context)
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(browserIntent)
        }

        /**
         * cancelAll removes every notification this app has posted, not just one channel's.
         */
        fun cancelNotifications(activity: ComponentActivity) {
            val notificationManager =
                activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }

        /**
         * Upper bound on waiting for the /api/up probe in pingApiUp.
         */
        private const val OUR_API_PROBE_TIMEOUT_MS = 3_000L

        /**
         * How long awaitNetworkValidation keeps polling for VALIDATED after a failed probe.
         */
        private const val VALIDATION_GRACE_MS = 4_000L

        /**
         * Sleep between capability reads in awaitNetworkValidation.
         */
        private const val VALIDATION_POLL_MS = 500L

        /**
         * How long showInterstitialThen waits for a load answer before running the continuation
         * without an ad.
         */
        private const val AD_DIALOG_WATCHDOG_MS = 15_000L

        /**
         * Reads the DEBUG field of BuildConfig by reflection. Any failure counts as a release
         * build.
         */
        fun isDebugBuild(context: Context): Boolean {
            return try {
                val packageName = context.applicationContext.packageName
                // The class name is derived from the runtime package name. If BuildConfig lives
                // under a different name, the lookup fails and the result is false.
                val buildConfigClass = Class.forName("$packageName.BuildConfig")
                val debugField = buildConfigClass.getField("DEBUG")
                debugField.getBoolean(null)
            } catch (e: Exception) {
                false // Default to false (release) if we can't determine
            }
        }

        /**
         * Release builds serve the downloaded offline build when both prefs are set and its
         * index.html exists. Debug builds always use the manifest APP_URL, falling back to
         * about:blank.
         */
        fun getAppUrl(context: Context): String {
            if (!isDebugBuild(context)) {
                val enabled = Prefs.getBoolean("build_package_enabled", false)
                val available = Prefs.getBoolean("build_available", false)
                if (enabled && available) {
                    val dir = File(context.filesDir, "offline_build")
                    // The directory alone is not enough: index.html must exist inside it, or the
                    // remote URL is used.
                    if (dir.exists() && File(dir, "index.html").exists()) {
                        return "https://bas.offline/index.html"
                    }
                }
            }
            // A missing manifest entry yields about:blank rather than null.
            return AppMetadata.readString(context, "com.zaldeno.core.APP_URL") ?: "about:blank"
        }

        /**
         * Any failure to resolve the icon yields null.
         */
        fun getAppIcon(context: Context): Drawable? {
            return try {
                val packageManager = context.packageManager
                val applicationInfo = context.applicationInfo
                packageManager.getApplicationIcon(applicationInfo)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Below Android 10 this is not a runtime permission, so it counts as granted.
         */
        fun hasActivityRecognitionPermission(context: Context): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Below Android 13, posting notifications needs no runtime grant, so it counts as granted.
         */
        fun hasNotificationPermission(context: Context): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        }

        // Walks up to five levels of causes looking for a network failure type or a known noise message.
        fun isConnectivityNoise(error: Exception): Boolean {
            // Depth 0 is the error itself, so at most four causes below it are examined.
            var current: Throwable? = error
            var depth = 0
            while (current != null && depth < 5) {
                // ConnectException and NoRouteToHostException also extend SocketException, so any
                // socket-level failure matches here.
                if (current is UnknownHostException || current is SocketTimeoutException
                    || current is ConnectException || current is NoRouteToHostException
                    || current is SSLException || current is SocketException
                ) {
                    return true
                }
                val message = current.message
                // Example: a RuntimeException whose cause is an IOException with "Connection reset
                // by peer" matches at depth 1 through the "Connection reset" marker, ignoring
                // case.
                if (message != null && CONNECTIVITY_NOISE_MARKERS.any { message.contains(it, ignoreCase = true) }) {
                    return true
                }
                current = current.cause
                depth++
            }
            return false
        }

        /**
         * Logs a short analytics event for a network failure that was handled rather than
         * surfaced. Catching Throwable keeps any failure in reporting from escaping.
         */
        fun reportSuppressedNoise(context: Context, source: String, error: Exception) {
            // Diagnostics must never take the app down.
            try {
                // The cause's message is preferred, so a wrapper's generic text does not hide the
                // network reason.
                val cause = error.cause?.message ?: error.message ?: "unknown"
                // At most 90 characters are sent.
                val trimmed = cause.take(90)
                val bundle = Bundle().apply {
                    putString("source", source)
                    putString("message", trimmed)
                }
                AnalyticsLogger.logEvent(context, "bas_noise_suppressed", bundle)
            } catch (@Suppress("TooGenericExceptionCaught") ignored: Throwable) {
                // Ignore reporting errors entirely.
            }
        }

        // Puts the given addresses for fenteno.io straight into InetAddress's private DNS cache.
        private fun injectDnsCache(addresses: ArrayList<InetAddress>) {
            try {
                val cacheField = InetAddress::class.java.getDeclaredField("addressCache")
                cacheField.isAccessible = true
                val cache = cacheField.get(null)
                if (cache == null) {
                    Log.w("BAS (ExampleStudio)", "[DoH] addressCache is null")
                    return
                }
                val putMethod = cache.javaClass.declaredMethods.firstOrNull { it.name == "put" }
                if (putMethod == null) {
                    Log.w("BAS (ExampleStudio)", "[DoH] No put() on ${cache.javaClass.name}")
                    return
                }
                putMethod.isAccessible = true
                val addressArray = addresses.toTypedArray()
                val parameterTypes = putMethod.parameterTypes
                if (parameterTypes.size == 2 && parameterTypes[0] == String::class.java) {
                    putMethod.invoke(cache, "fenteno.io", addressArray)
                    AdLogger.log("[DoH] DNS cache injected for fenteno.io (2-arg)")
                    return
                }
                if (parameterTypes.size == 3 && parameterTypes[1] == Int::class.javaPrimitiveType) {
                    putMethod.invoke(cache, "fenteno.io", 0, addressArray)
                    AdLogger.log("[DoH] DNS cache injected for fenteno.io (3-arg int)")
                    return
                }
                if (parameterTypes.size == 3 && parameterTypes[1] == Long::class.javaPrimitiveType) {
                    // Expiry ten minutes from now, in nanoseconds
                    putMethod.invoke(cache, "fenteno.io", System.nanoTime() + 600_000_000_000L, addressArray)
                    AdLogger.log("[DoH] DNS cache injected for fenteno.io (3-arg long)")
                    return
                }
                Log.w("BAS (ExampleStudio)", "[DoH] Unrecognised put() signature: ${parameterTypes.map { it.name }}")
            } catch (e: Exception) {
                Log.w("BAS (ExampleStudio)", "[DoH] Cache injection failed: ${e.message}")
            }
        }

        /**
         * Returns early when already granted. Otherwise it posts the requester to the UI thread.
         */
        fun requestActivityRecognitionPermission(activity: ComponentActivity) {
            AdLogger.log("Requesting activity recognition permissions")
            if (hasActivityRecognitionPermission(activity)) {
                AdLogger.log("Activity recognition permissions already granted. Not requesting new permissions.")
                return
            }
            // When this is reached the check is always true, because below Android 10
            // hasActivityRecognitionPermission already returned true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.runOnUiThread(ActivityRecognitionRequester(activity))
            }
        }

        /**
         * Returns true on success and false on any exception or when MediaStore gives no URI.
         * Android 9 and below write straight into the public Downloads folder, while Android 10
         * and later insert a MediaStore row under Downloads.
         */
        fun saveFileToDownloads(activity: Activity, byteArray: ByteArray, fileName: String, mimeType: String): Boolean {
            return try {
                AdLogger.log("Saving file to device: $fileName")
                
                // The branch decides the whole storage strategy.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Legacy method for Android 9 and below
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!downloadsDir.exists()) {
                        downloadsDir.mkdirs()
                    }
                    val file = File(downloadsDir, fileName)
                    // writeBytes truncates any existing file, so a same-named download is
                    // overwritten on the legacy path.
                    file.writeBytes(byteArray)
                    MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), arrayOf(mimeType), null)
                    AdLogger.log("File saved to device successfully (legacy method)")
                    true
                } else {
                    // MediaStore for Android 10+
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                        put(MediaStore.Downloads.MIME_TYPE, mimeType)
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    val resolver = activity.contentResolver
                    // insert returns null when the provider refuses the row. That ends the method
                    // with false.
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    // The bytes are written through the returned content URI, and use closes the
                    // stream even if the write throws.
                    uri?.let {
                        resolver.openOutputStream(it)?.use { stream ->
                            stream.write(byteArray)
                            stream.flush()
                        }
                        AdLogger.log("File saved to device successfully")
                        true
                    } ?: false
                }
            } catch (e: Exception) {
                Log.e("BAS (ExampleStudio)", "Failed to save file to device: ${e.message}", e)
                false
            }
        }

        /**
         * Same flow as saveFileToDownloads, but into Pictures through MediaStore.Images. The MIME
         * type is always "image/png", whatever bytes are passed.
         */
        fun saveImageToGallery(activity: Activity, byteArray: ByteArray, fileName: String): Boolean {
            return try {
                AdLogger.log("Saving image to gallery: $fileName")
                
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Legacy method for Android 9 and below
                    val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    if (!picturesDir.exists()) {
                        picturesDir.mkdirs()
                    }
                    val file = File(picturesDir, fileName)
                    file.writeBytes(byteArray)
                    MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), arrayOf("image/png"), null)
                    AdLogger.log("Image saved to gallery successfully (legacy method)")
                    true
                } else {
                    // MediaStore for Android 10+
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                        // This label is applied no matter what format the bytes are in.
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                    val resolver = activity.contentResolver
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    uri?.let {
                        resolver.openOutputStream(it)?.use { stream ->
                            stream.write(byteArray)
                            stream.flush()
                        }
                        AdLogger.log("Image saved to gallery successfully")
                        true
                    } ?: false
                }
            } catch (e: Exception) {
                Log.e("BAS (ExampleStudio)", "Failed to save image to gallery: ${e.message}", e)
                false
            }
        }

        /**
         * Same flow as saveImageToGallery, but into Movies, with the MIME type fixed to
         * "video/mp4".
         */
        fun saveVideoToGallery(activity: Activity, byteArray: ByteArray, fileName: String): Boolean {
            return try {
                AdLogger.log("Saving video to gallery: $fileName")

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Legacy method for Android 9 and below
                    val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    if (!moviesDir.exists()) {
                        moviesDir.mkdirs()
                    }
                    val file = File(moviesDir, fileName)
                    file.writeBytes(byteArray)
                    MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), arrayOf("video/mp4"), null)
                    AdLogger.log("Video saved to gallery successfully (legacy method)")
                    true
                } else {
                    // MediaStore for Android 10+
                    val values = ContentValues().apply {
                        put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                        put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                    }
                    val resolver = activity.contentResolver
                    val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    uri?.let {
                        resolver.openOutputStream(it)?.use { stream ->
                            stream.write(byteArray)
                            stream.flush()
                        }
                        AdLogger.log("Video saved to gallery successfully")
                        true
                    } ?: false
                }
            } catch (e: Exception) {
                Log.e("BAS (ExampleStudio)", "Failed to save video to gallery: ${e.message}", e)
                false
            }
        }

        /**
         * Builds one ACTION_SEND intent only to find the apps that can receive it and grant each
         * read access to the URI. The chooser is then launched from a separate ShareCompat intent
         * with the same text and stream.
         */
        fun shareImage(activity: Activity, intentTitle: String, shareSubject: String, shareBody: String, imageUri: Uri) {
            skipOnFocusPaywall(activity)
            AdLogger.log("Trigger share with subject '$shareSubject', message '$shareBody', and image URI: $imageUri")

            val playStoreUrl = "https://play.google.com/store/apps/details?id=${activity.applicationContext.packageName}"
            // The store link for this package is appended after the caller's body text.
            val fullShareText = "$shareBody\n\n$playStoreUrl\n\n"

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_SUBJECT, shareSubject)
                putExtra(Intent.EXTRA_TEXT, fullShareText)
                putExtra(Intent.EXTRA_STREAM, imageUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // Read permission is granted to every matching package up front, in addition to the
            // grant flag carried by the chooser intent.
            val resInfoList = activity.packageManager.queryIntentActivities(shareIntent, 0)
            for (resolveInfo in resInfoList) {
                activity.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    imageUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            // ShareCompat adds the stream as EXTRA_STREAM and starts a chooser with the given
            // title.
            ShareCompat.IntentBuilder(activity).apply {
                intent.type = "image/jpg"
                intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
                intent.putExtra(Intent.EXTRA_TEXT, fullShareText)
                addStream(imageUri)
                setChooserTitle(intentTitle)
                startChooser()
            }
        }

        /**
         * Same flow as shareImage, except that both the query intent and the chooser intent use
         * the caller's MIME type.
         */
        fun shareFile(activity: Activity, intentTitle: String, shareSubject: String, shareBody: String, fileUri: Uri, mimeType: String) {
            skipOnFocusPaywall(activity)
            AdLogger.log("Trigger share with subject '$shareSubject', message '$shareBody', file URI: $fileUri, and MIME type: $mimeType")

            val playStoreUrl = "https://play.google.com/store/apps/details?id=${activity.applicationContext.packageName}"
            val fullShareText = "$shareBody\n\n$playStoreUrl\n\n"

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_SUBJECT, shareSubject)
                putExtra(Intent.EXTRA_TEXT, fullShareText)
                putExtra(Intent.EXTRA_STREAM, fileUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val resInfoList = activity.packageManager.queryIntentActivities(shareIntent, 0)
            for (resolveInfo in resInfoList) {
                activity.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            // The chooser intent repeats the caller's MIME type, subject and text, and adds the
            // file URI as a stream.
            ShareCompat.IntentBuilder(activity).apply {
                intent.type = mimeType
                intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
                intent.putExtra(Intent.EXTRA_TEXT, fullShareText)
                addStream(fileUri)
                setChooserTitle(intentTitle)
                startChooser()
            }
        }

        /**
         * Merges the new referrer with the stored one, then turns each parameter into a Fenteno
         * attribute, stores the merged string and enqueues an upload. Example: stored "a=1&b=2",
         * new "b=3&c=4", click time 10, begin time 20. The result is
         * a=1&b=3&c=4&referrer_click_time=10&install_begin_time=20, followed by the country
         * parameters.
         */
        fun enqueueInstallReferrerUpload(context: Context, newReferrerString: String, referrerClickTimeInSeconds: Long, installBeginTimeInSeconds: Long) {
            val oldReferrerRaw = Prefs.getString("install_referrer", null) ?: ""
            val referrerStringBuilder = StringBuilder(newReferrerString)
            
            // Zero or negative times are left out.
            if (referrerClickTimeInSeconds > 0) {
                referrerStringBuilder.append("&referrer_click_time=").append(referrerClickTimeInSeconds)
            }
            if (installBeginTimeInSeconds > 0) {
                referrerStringBuilder.append("&install_begin_time=").append(installBeginTimeInSeconds)
            }

            // Country parameters are appended straight onto the string, so the value returned by
            // countryParams must bring its own separator.
            val countryParams = CountryUtils.countryParams(newReferrerString)
            referrerStringBuilder.append(countryParams)
            val mergedReferrerRaw = referrerStringBuilder.toString()
            
            // Segments without "=" are dropped. split("=") keeps only the text between the first
            // and second "=", so "k=a=b" is stored as k=a.
            fun parseQuery(query: String): LinkedHashMap<String, String> {
                val parsed = LinkedHashMap<String, String>()
                query.split("&").forEach {
                    if (it.contains("=")) {
                        // A segment like "=x" gives an empty key.
                        val parts = it.split("=")
                        parsed[parts[0]] = parts[1]
                    }
                }
                return parsed
            }


            // An empty stored referrer splits into one empty segment, which has no "=", so the map
            // starts empty.
            val oldReferrerMap = parseQuery(oldReferrerRaw)
            val mergedReferrerMap = LinkedHashMap(oldReferrerMap)
            // Newer keys overwrite older ones in place, keeping the order of first appearance. New
            // keys are appended at the end.
            mergedReferrerMap.putAll(parseQuery(mergedReferrerRaw))

            // Values are re-joined exactly as parsed, so their URL encoding is kept.
            val referrer = mergedReferrerMap.entries.joinToString("&") { "${it.key}=${it.value}" }

            // Each parameter is decoded and typed separately. One bad parameter is logged and
            // skipped without stopping the rest.
            if (FentenoGate.isDisabled(context).not()) {
                referrer.split("&").forEach {
                    if (it.contains("=").not()) {
                        Log.w("BAS (ExampleStudio)", "Invalid parameter: $it")
                    } else {
                        val parts = it.split("=")
                        val urlKey = parts[0]

                        try {
                            // The value is URL-decoded only for Fenteno. The referrer stored and
                            // uploaded below keeps its original encoding.
                            val urlValue = URLDecoder.decode(parts[1], "UTF-8")
                            // Booleans are matched ignoring case, so "TRUE" becomes true. Anything
                            // else is tried as an Int, then kept as a string.
                            if (urlValue.equals("true", ignoreCase = true) ||
                                urlValue.equals("false", ignoreCase = true)) {
                                Fenteno.setUserAttribute(urlKey, urlValue.toBoolean(), PLYDataProcessingLegalBasis.OPTIONAL)
                            } else if (urlValue.toIntOrNull() != null) {
                                // A number outside the Int range, such as "3000000000", fails
                                // toIntOrNull and is stored as a string.
                                Fenteno.setUserAttribute(urlKey, urlValue.toInt(), PLYDataProcessingLegalBasis.OPTIONAL)
                            } else {
                                Fenteno.setUserAttribute(urlKey, urlValue, PLYDataProcessingLegalBasis.OPTIONAL)
                            }
                        } catch (e: Throwable) {
                            Log.e("BAS (ExampleStudio)", "Failed to set Fenteno user attribute '$urlKey': ${e.message}", e)
                        }
                    }
                }
            }

            // Stored before the upload is enqueued, so registerDevice and the next merge both see
            // the merged referrer even if the upload never runs.
            Prefs.putString("install_referrer", referrer)

            val inputData = Data.Builder().putString("referrer", referrer).build()
            // NOT_REQUIRED lets the worker start without network. Failed runs back off
            // exponentially from 30 seconds.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build()

            val workRequest = OneTimeWorkRequest.Builder(InstallReferrerUploadWorker::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            // REPLACE swaps any pending upload for this one. It carries the full merged referrer,
            // so nothing from the earlier call is lost.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "install_referrer_upload",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }

        /**
         * Suspends until the Firebase task completes. A failed task resumes with null instead of
         * throwing. If the coroutine was cancelled first, the late resume is ignored.
         */
        suspend fun getAnalyticsAppInstanceId(context: Context): String? = suspendCancellableCoroutine { cont ->
            FirebaseAnalytics.getInstance(context).appInstanceId.addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) task.result else null)
            }
        }

        /**
         * onRegistered runs on the main thread after start-up ends, whether it succeeded or
         * failed. It is skipped if the Activity's lifecycle scope is cancelled first.
         */
        fun registerDeviceAsync(context: ComponentActivity, onRegistered: () -> Unit) {
            AdLogger.log("[register] Registering device")
            // lifecycleScope ties the wait to the Activity. The start-up work itself moves to the
            // IO dispatcher.
            context.lifecycleScope.launch {
                runInBackground(context)
                // The Result from runInBackground is not checked, so the callback does not mean
                // registration succeeded.
                onRegistered()
            }
        }

        // Runs the start-up work on the IO dispatcher.
        suspend fun runInBackground(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
            // runCatching turns any exception from startSdks into a failed Result instead of
            // letting it reach the caller's coroutine.
            runCatching { startSdks(context) }
        }

        /**
         * Returns the first non-empty value from: the stored country, live detection, the cached
         * Play country, then the locale's country. None of these results is written back here.
         */
        fun getCountry(context: Context): String {
            // Check if we have a stored country from previous detection
            val storedCountry = Prefs.getString("country", null)
            if (!storedCountry.isNullOrEmpty()) {
                return storedCountry
            }

            // Detection runs on every call until a country is stored under "country".
            val detectedCountry = CountryUtils.detect(context)
            if (!detectedCountry.isNullOrEmpty()) {
                return detectedCountry
            }

            // Google Play's cached country code
            val playCountry = Prefs.getString("play_country", null)
            if (!playCountry.isNullOrEmpty()) {
                return playCountry
            }

            // Final fallback: the device locale's country
            return Locale.getDefault().country
        }

        /**
         * The saved preference written by setAppLanguage takes priority over the system
         * configuration.
         */
        fun getLanguage(context: Context): String {
            // Return saved language preference if available
            val savedLanguage = Prefs.getString("language", null)
            if (!savedLanguage.isNullOrEmpty()) {
                return savedLanguage
            }

            // locales[0] is the primary locale of the current configuration.
            return context.resources.configuration.locales[0].language
        }

        /**
         * Returns the first id found, persisting it so later calls get the same value. The stored
         * id wins, then ANDROID_ID, then the Firebase installation id, then a random UUID.
         */
        fun getDeviceId(context: Context): String {
            // First check if we already have a stored device ID
            val storedId = Prefs.getString("device_id", null)
            if (!storedId.isNullOrEmpty()) {
                return storedId
            }
            
            // Priority 1: Android ID
            try {
                // A failure here only logs and falls through to the next source.
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (!androidId.isNullOrEmpty()) {
                    Prefs.putString("device_id", androidId)
                    return androidId
                }
            } catch (e: Exception) {
                Log.w("BAS (ExampleStudio)", "Failed to get Android ID", e)
            }
            
            // Priority 2: Firebase Installation ID (fallback)
            try {
                // Blocks the calling thread for up to five seconds. A timeout or failure falls
                // through to the UUID.
                val firebaseInstallationId = Tasks.await(
                    FirebaseInstallations.getInstance().id,
                    5, 
                    TimeUnit.SECONDS
                )
                if (!firebaseInstallationId.isNullOrEmpty()) {
                    AdLogger.log("Using Firebase Installation ID as device ID")
                    Prefs.putString("device_id", firebaseInstallationId)
                    return firebaseInstallationId
                }
            } catch (e: Exception) {
                Log.w("BAS (ExampleStudio)", "Failed to get Firebase Installation ID", e)
            }
            
            // Priority 3: Generate UUID (final fallback)
            val uuid = UUID.randomUUID().toString()
            // The UUID is stored at once, so it stays the device id from then on.
            AdLogger.log("Generated new UUID as device ID")
            Prefs.putString("device_id", uuid)
            return uuid
        }

        /** The web app is preloaded while the device registers; nothing in the app turns that off. */
        fun isPreloadEnabled(): Boolean = true

        /** True on the app's first launch (the first time this is asked); the answer is then recorded. */
        fun isFirstLaunch(context: Context): Boolean {
            // The flag is written on every call, so only the first call ever returns true. Callers
            // must ask once and keep the answer.
            val first = !Prefs.getBoolean("launched_before", false)
            Prefs.putBoolean("launched_before", true)
            return first
        }

        /**
         * Starts the ads SDK once (its answer releases the held ad loads) and Fenteno, then
         * registers the device; a failed registration is retried in the background.
         */
        private suspend fun startSdks(context: Context) {
            // Only the application context is passed on, so nothing started here holds the
            // Activity.
            val appContext = context.applicationContext
            // The mutex makes a second concurrent start wait. It then finds the flags set and, if
            // a token exists, skips registration.
            startMutex.withLock {
                if (!isMobileAdsInitialized) {
                    // Marked before the call, so an initialize that throws is not retried.
                    // runInBackground then reports the exception as a failed Result.
                    isMobileAdsInitialized = true
                    MobileAds.initialize(appContext) { status -> releaseHeldAdLoads(status.isReady) }
                }
                if (!isFentenoInitialized) {
                    try {
                        // A failure is logged and does not stop device registration below.
                        ZaldeNo.start(appContext)
                        isFentenoInitialized = true
                    } catch (e: Exception) {
                        Log.w("BAS (ExampleStudio)", "[start] Fenteno did not start: ${e.message}")
                    }
                }
                // One registration is tried inline. Only if it fails does the background retry
                // loop start.
                if (!hasBearerToken() && !registerDevice(appContext)) registerDeviceIfNeeded(appContext)
            }
        }

        // Retries the registration after each of REGISTER_RETRY_DELAYS_MS until it succeeds.
        private suspend fun retryRegisterDevice(context: Context) {
            // Five attempts after waits of 15s, 30s, 60s, 2m and 5m, about 8 minutes 45 seconds in
            // total. A cancelled scope ends the loop during any delay.
            for (delayMs in REGISTER_RETRY_DELAYS_MS) {
                delay(delayMs)
                // A token stored by some other path also ends the loop, without another request.
                if (hasBearerToken() || registerDevice(context)) return
            }
            // After the fifth failure nothing retries until a later startSdks launches a new loop.
            AdLogger.log("[register] Giving up after ${REGISTER_RETRY_DELAYS_MS.size} retries")
        }

        // POST /api/users/register; stores the bearer token and the remote settings of the answer.
        private fun registerDevice(context: Context): Boolean {
            // Returns true only after a successful answer is parsed and stored. Any exception, a
            // non-2xx status or a missing body gives false.
            return try {
                val body = JSONObject()
                    .put("device_id", getDeviceId(context))
                    .put("country", getCountry(context))
                    .put("language", getLanguage(context))
                    .put("referrer", Prefs.getString("install_referrer", null) ?: "")
                // getDeviceId can block for seconds, so this runs on the IO dispatcher through
                // startSdks or the retry loop.
                val request = Request.Builder().url(AppMetadata.baseUrl(context) + "/api/users/register")
                    .post(body.toString().toRequestBody("application/json".toMediaType())).build()
                val answer = HttpClientProvider.getClient().newCall(request).execute().use {
                    // A non-2xx status becomes an IOException, so it reaches the same catch and
                    // logging as network errors.
                    if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                    // A null body throws and is handled as a failed registration.
                    JSONObject(it.body!!.string())
                }
                // The bearer token is expected in this answer. hasBearerToken only becomes true
                // through what storeRemoteSettings saves.
                Prefs.storeRemoteSettings(answer)
                AdLogger.log("[register] Device registered")
                true
            } catch (e: Exception) {
                Log.w("BAS (ExampleStudio)", "[register] Registration failed: ${e.message}")
                // Only failures classed as network noise are reported to analytics. Other failures
                // are only logged.
                if (isConnectivityNoise(e)) reportSuppressedNoise(context, "register", e)
                false
            }
        }
    }

}
