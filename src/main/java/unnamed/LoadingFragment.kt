/*
 * Runs the splash screen's startup sequence and hands off to the WebView screen. onViewCreated
 * blocks a second run using isInitialized and the shared isLoadingInProgress flag, then sets up
 * the splash views. It then launches initialize, which checks the network, awaits the install
 * referrer, may register the device early, starts the SDK, awaits the update check and branches
 * into one of several consent or onboarding paths. Those paths either hand off to the WebView or
 * show the offline state, or run continueAfterConsent, which registers, optionally downloads a
 * build, preloads the WebView and polls in waitForWebViewAndNavigate until the page's JS is ready.
 * A nesting pause counter under safetyPauseLock keeps user waits out of elapsedInitTime, which
 * caps the SDK start and early-register waits.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zaldeno.core.activity.MainActivity
import com.zaldeno.core.views.SplashTheme
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Splash screen that runs the startup sequence (update check, install referrer, device
 * registration, Fenteno onboarding, consent, build download) and then navigates to the WebView.
 */
class LoadingFragment : Fragment() {
    /**
     * Set only while continueAfterConsent's download runs and cleared in its finally block; the
     * stall dialog's RETRY answer and onDestroy cancel the task through this reference.
     */
    private var activeBuildDownloadTask: BuildDownloadTask? = null

    /**
     * Created in onViewCreated; startInitialization asks it whether an update is required and the
     * update button calls startUpdate on it, so neither may run before onViewCreated.
     */
    private lateinit var appUpdateChecker: AppUpdateChecker

    /** True once consent already ran before the early register. */
    private var consentHandledEarly = false

    /** Device registration started while the billing mode was still unknown. */
    private var earlyRegister: CompletableDeferred<Unit>? = null

    /**
     * Stays false until the first onResume has run its checks, so the stuck-state recovery never
     * fires on the first resume, which follows right after onViewCreated launched initialization.
     */
    private var hasResumedOnce = false

    /** Init start time (SystemClock.elapsedRealtime()). */
    private var initStartedAt = 0L

    // --- Initialization tracking ---
    private var isInitialized = false
    /**
     * Once true, navigateToMainAppSafely and preloadWebView return early; navigateToWebView sets
     * it only on the native-billing path, while navigateToMainAppSafely always sets it before
     * navigating.
     */
    private var isNavigatingToWebView = false

    /** Timestamp of the last measured loading progress. */
    @Volatile
    private var lastLoadingProgressTime = 0L

    /** True when this run used the native billing flow. */
    private var nativeStartup = false

    /**
     * lateinit, so any use before onViewCreated assigns it throws
     * UninitializedPropertyAccessException; showOfflineState therefore checks
     * ::progressUpdater.isInitialized before touching it.
     */
    private lateinit var progressUpdater: ProgressUpdater

    // --- Safety-pause timer ---
    private var safetyPauseDepth = 0
    /**
     * Sum of all closed pauses in milliseconds; grows only when the outermost resume ends a pause.
     */
    private var safetyPausedMs = 0L
    /**
     * Start of the currently open outermost pause; only meaningful while safetyPauseDepth is above
     * zero.
     */
    private var safetyPausedSince = 0L

    // --- UI components ---
    private var skipUpdateText: TextView? = null
    /**
     * Made visible by handleUpdateRequired; its click starts the update but does not end the wait,
     * which only a click on skipUpdateText does.
     */
    private var updateButton: Button? = null

    /**
     * Second choice for preloadWebView's URL, used when the argument is null and before falling
     * back to AdController.getAppUrl.
     */
    private var url: String? = null

    /**
     * Main-thread scope with a SupervisorJob, so one failing child does not cancel its siblings;
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Guards safetyPauseDepth, safetyPausedMs and safetyPausedSince together, so a pause, a resume
     * and a read of elapsedInitTime always see one consistent set of values.
     */
    private val safetyPauseLock = Any()

    /** Answer of the stalled-loading dialog; WAIT keeps the polling loop going. */
    enum class LoadState { WAIT, RETRY, LOADED }

    /** Elapsed init time, excluding every paused wait (see the safety-pause timer). */
    fun elapsedInitTime(): Long = synchronized(safetyPauseLock) {
        val now = SystemClock.elapsedRealtime()
        // A pause that is still open counts up to now, so the result stops growing while the user
        // sits on the update or consent screen.
        val openPause = if (safetyPauseDepth > 0) now - safetyPausedSince else 0L
        // Example: init started at 1000, one closed pause of 3000 ms, an open pause since 9000; at
        // now = 12000 the result is 12000 − 1000 − 3000 − 3000 = 5000 ms.
        now - initStartedAt - safetyPausedMs - openPause
    }

    /** Consent happened during this run (early) or in an earlier one. */
    fun isConsentStored(): Boolean =
        consentHandledEarly || RemoteConfig.hasKey("ads_consent")

    /**
     * Pauses/resumes the safety timer so waits on the user (update, consent) are not counted
     * as initialization time. Calls nest.
     */
    fun pauseSafetyTimeout() {
        // Only the outer call (depth going from 0 to 1) records the start time; nested pauses just
        // raise the depth, so overlapping waits are not subtracted twice.
        synchronized(safetyPauseLock) { if (safetyPauseDepth++ == 0) safetyPausedSince = SystemClock.elapsedRealtime() }
    }

    fun resumeSafetyTimeout() {
        synchronized(safetyPauseLock) {
            // The depth > 0 check turns an unmatched resume into a no-op instead of a negative
            // depth; only the call bringing the depth back to 0 adds the pause. Example: pause at
            // 5000, pause at 6000, resume at 7000, resume at 9000 adds 4000 ms.
            if (safetyPauseDepth > 0 && --safetyPauseDepth == 0) {
                safetyPausedMs += SystemClock.elapsedRealtime() - safetyPausedSince
            }
        }
    }

    /** Switches the loading screen to the offline state instead of waiting on requests that cannot finish. */
    fun showOfflineState() {
        // The splash may be gone, or progressUpdater not yet assigned, when initialize reaches an
        // offline branch; returning here avoids getString on a detached fragment and the lateinit
        // exception.
        if (!isAdded || view == null || !::progressUpdater.isInitialized) {
            AdLogger.log("[LoadingFragment] No splash to put in the offline state, skipping")
            return
        }
        Log.w(TAG, "[LoadingFragment] 📵 No internet during initialization - showing offline state")
        try {
            // getString and the UI update can still throw if the fragment detaches after the check
            // above; the catch keeps that from escaping into initialize's coroutine.
            progressUpdater.showError(getString(R.string.no_internet_connection))
        } catch (e: Exception) {
            Log.w(TAG, "[LoadingFragment] Failed to show the offline state on the splash", e)
        }
    }

    /**
     * Safely navigates to MainActivity's WebView fragment.
     * Prevents duplicate navigation and navigating from destroyed activities.
     */
    fun navigateToMainAppSafely() {
        // A second call after a completed hand-off does nothing, since the flag is never cleared
        // once set.
        if (isNavigatingToWebView) {
            Log.w(TAG, "[LoadingFragment] Already navigating to WebView, ignoring duplicate call")
            return
        }

        AdLogger.log("[LoadingFragment] navigateToMainAppSafely called")
        val activity = activity

        // Navigation only happens into a live MainActivity. The flag and the shared loading state
        // change before the navigation call, so even if it throws, later calls are ignored and
        // onResume will not retry.
        if (activity is MainActivity && !activity.isDestroyed && !activity.isFinishing) {
            isNavigatingToWebView = true
            setLoadingInProgress(false)
            AdLogger.log("[LoadingFragment] Safely navigating to WebView")
            try {
                activity.navigateToWebViewFragment(null)
            } catch (e: Exception) {
                Log.e(TAG, "[LoadingFragment] Error navigating to WebView", e)
            }
        } else {
            Log.w(TAG, "[LoadingFragment] Cannot navigate - MainActivity not available or destroyed")
        }
    }

    /**
     * Unlike navigateToMainAppSafely, this marks the shared isInitializationComplete flag and,
     * outside native billing, leaves isNavigatingToWebView false, so later paths can still reach
     * it again.
     */
    fun navigateToWebView() {
        AdLogger.log("[LoadingFragment] Start our webview!")

        val act = getActivity()
        if (act == null) {
            AdLogger.log("[LoadingFragment] We want to go to our webview, but we have no activity.")
            return
        }

        if (act.isDestroyed || act.isFinishing) {
            AdLogger.log("[LoadingFragment] We want to go to our webview, but the activity is destroyed.")
            return
        }

        // A repeat call after a native hand-off still records completion before returning.
        if (isNavigatingToWebView) {
            AdLogger.log("[LoadingFragment] App already shown, not navigating again")
            // Ensure completion flag is set even if already navigating
            isInitializationComplete = true
            AdLogger.log("[LoadingFragment] Initialization marked as COMPLETE")
            return
        }

        // Navigate through MainActivity's WebView fragment
        if (act is MainActivity) {
            AdLogger.log("[LoadingFragment] Lets call MainActivity.navigateToWebViewFragment")
            isInitializationComplete = true
            AdLogger.log("[LoadingFragment] Initialization marked as COMPLETE")
            act.navigateToWebViewFragment(null)
            // Only on the native-billing path does the hand-off set the navigation flag and clear
            // the shared loading flag here; otherwise isLoadingInProgress stays true until
            // onDestroy or onDetach resets it.
            if (nativeStartup) {
                isNavigatingToWebView = true
                setLoadingInProgress(false)
            }
        } else {
            AdLogger.log("[LoadingFragment] We want to go to our webview, but the activity is not an MainActivity but ${act.javaClass.simpleName}.")
        }
    }

    /**
     * Waits for the WebView preload and its JS, then navigates to the webview.
     * After 30s without loading progress the user is asked whether to keep waiting or retry.
     */
    suspend fun waitForWebViewAndNavigate(preloadJob: Deferred<*>) {
        // Without an attached fragment neither getString nor the progress bar can be used, so it
        // hands off directly; navigateToWebView itself checks the activity.
        if (!isAdded || context == null) {
            Log.w(TAG, "[LoadingFragment] Fragment not attached at start of waitForWebViewAndNavigate, skipping to navigation")
            navigateToWebView()
            return
        }
        // getString can throw IllegalStateException if the fragment detaches between the check
        // above and this call; the wait then continues without the progress update.
        try {
            withContext(Dispatchers.Main) {
                progressUpdater.update(90, getString(R.string.loading_app))
            }
        } catch (e: IllegalStateException) {
            Log.w(TAG, "[LoadingFragment] Fragment detached while updating progress", e)
        }
        AdLogger.log("[LoadingFragment] Wait until website is loaded and JS is ready")
        // This loop measures with wall-clock time and does not use the safety timer.
        val startTime: Long = System.currentTimeMillis()
        // Starting the stall clock at startTime gives a full 30 s window before the first prompt,
        // even if the download listener last touched it long ago.
        lastLoadingProgressTime = startTime
        val logInterval = 2000L
        // -1 never equals a real progress value (0 when no WebView exists), so the first iteration
        // always counts as progress.
        var lastWebProgress = -1
        val stallTimeout = 30_000L
        var lastReloadTime = 0L
        // Allows one automatic reload per stall window; a RETRY answer without a download re-arms
        // it.
        var reloaded = false
        var lastLogTime: Long = startTime

        // Polls every 300 ms and leaves only through a return: offline URL, JS ready, LOADED
        // answer or detachment.
        while (true) {
            if (!isAdded || context == null) {
                Log.w(TAG, "[LoadingFragment] Fragment detached during wait, navigating anyway")
                navigateToWebView()
                return
            }

            val elapsed = System.currentTimeMillis() - startTime

            // A loaded local offline build never waits for external scripts
            val webViewUrl = WebViewHolder.current()?.url
            // A URL carrying the offline-build host marker is taken as loaded at once, without
            // checking JS readiness.
            if (webViewUrl != null && webViewUrl.contains("bas.offline")) {
                AdLogger.log("[LoadingFragment] ✅ Local offline build detected - navigating immediately without waiting for external scripts")
                navigateToWebView()
                return
            }

            // Any change in WebView progress restarts the stall window
            val progress = WebViewHolder.current()?.progress ?: 0
            // Example: progress 40, 40, then 55 resets the clock only at 55; a page stuck at 40
            // for 30 s brings up the dialog.
            if (progress != lastWebProgress) {
                lastLoadingProgressTime = System.currentTimeMillis()
                lastWebProgress = progress
            }

            // Logging every 2 seconds
            if (System.currentTimeMillis() - lastLogTime >= logInterval) {
                val silentFor = (System.currentTimeMillis() - lastLoadingProgressTime) / 1000
                // Example: 7 s without progress appends ", no progress for 7s"; under 2 s nothing
                // is appended.
                val stalledNote = if (silentFor >= 2) ", no progress for ${silentFor}s" else ""
                AdLogger.log("[LoadingFragment] Waiting for WebView preload... (progress: $progress%$stalledNote, elapsed: ${elapsed / 1000}s)")
                lastLogTime = System.currentTimeMillis()
            }

            // Checked before the reload and stall rules, so a page that has just become ready is
            // neither reloaded nor prompted about.
            val jsReady = withContext(Dispatchers.Main) { WebViewHolder.isJsReady() }
            if (jsReady) {
                AdLogger.log("[LoadingFragment] ✅ JavaScript is ready! Navigating to WebViewFragment (elapsed: ${elapsed / 1000}s)")
                navigateToWebView()
                return
            }

            // Preload finished but JS never became ready: reload once
            if (preloadJob.isCompleted && !reloaded && System.currentTimeMillis() - lastReloadTime > 5000L) {
                lastReloadTime = System.currentTimeMillis()
                Log.w(TAG, "[LoadingFragment] Page finished loading but JS is broken (handleBasResponse not found). Reloading WebView...")
                withContext(Dispatchers.Main) { WebViewHolder.reload() }
                reloaded = true
            }

            // Stalled for the full window → ask and wait for the answer.
            if (System.currentTimeMillis() - lastLoadingProgressTime >= stallTimeout) {
                Log.w(TAG, "[LoadingFragment] No loading progress for ${stallTimeout / 1000}s (elapsed: ${elapsed / 1000}s, WebView progress: $progress%, build downloading: $isBuildDownloading). Asking user.")
                // awaitChoice gets this fragment and suspends the loop until the user answers; it
                // runs on the main dispatcher because it shows UI.
                val state: LoadState = withContext(Dispatchers.Main) { LoadingDialog.awaitChoice(this@LoadingFragment) }
                // Scripts may have loaded while the dialog was showing
                if (state == LoadState.LOADED) {
                    AdLogger.log("[LoadingFragment] JS became ready while dialog was showing - navigating now")
                    navigateToWebView()
                    return
                }
                // While a build download is marked as running, RETRY cancels that task instead of
                // reloading the WebView, and the automatic-reload state stays as it was.
                if (state == LoadState.RETRY && isBuildDownloading) {
                    AdLogger.log("[LoadingFragment] User chose to retry loading - cancelling stuck build download")
                    activeBuildDownloadTask?.cancel()
                } else if (state == LoadState.RETRY) {
                    AdLogger.log("[LoadingFragment] User chose to retry loading")
                    // RETRY without a download reloads now, pushes the automatic-reload gate back
                    // by 5 s and re-arms the one automatic reload.
                    lastReloadTime = System.currentTimeMillis()
                    withContext(Dispatchers.Main) { WebViewHolder.reload() }
                    reloaded = false
                }
                // Every answer but LOADED starts a fresh stall window
                lastLoadingProgressTime = System.currentTimeMillis()
                withContext(Dispatchers.Main) {
                    // Puts the bar back at 90% with the loading text after the dialog closes.
                    progressUpdater.update(90, getString(R.string.loading_app))
                }
            }

            // Poll interval; also gives the main thread room between the main-dispatcher hops
            // above.
            delay(300)
        }
    }

    /**
     * Shows the update UI when an update is required and waits until it is done or skipped.
     * The safety timer is paused for the whole wait.
     */
    suspend fun handleUpdateRequired(updateRequired: Boolean) {
        // Nothing to wait for when no update is required or the fragment is already gone.
        if (!updateRequired || !isAdded) return
        AdLogger.log("[LoadingFragment] Update required, showing update UI")
        val done: CompletableDeferred<Unit> = CompletableDeferred()
        // Paused before any UI is shown and resumed in finally, so even a cancelled coroutine
        // leaves the pause depth balanced.
        pauseSafetyTimeout()
        try {
            withContext(Dispatchers.Main) {
                updateButton?.visibility = View.VISIBLE
                // startUpdate does not complete done; the flow continues only after the skip text
                // is clicked or this coroutine is cancelled.
                updateButton?.setOnClickListener { appUpdateChecker.startUpdate() }
                skipUpdateText?.visibility = View.VISIBLE
                skipUpdateText?.setOnClickListener { done.complete(Unit) }
            }
            // Suspends with no timeout; the pause keeps this wait out of elapsedInitTime and so
            // out of the SDK and register budgets.
            done.await()
        } finally {
            resumeSafetyTimeout()
        }
    }

    /**
     * Registers the device before the onboarding choice while the billing mode is unknown,
     * waiting at most until the billing-mode budget is used up.
     */
    suspend fun registerBeforeOnboarding(context: Context) {
        // Early registration is skipped when the billing mode is already known, the device is
        // already registered or a bearer token is already stored.
        if (RemoteConfig.isLoaded() && RemoteConfig.hasKey("billing_mode")) return
        if (RegistrationState.isRegistered(context)) return
        val bearerToken = RemoteConfig.getString("bearer_token", null)
        if (!bearerToken.isNullOrEmpty()) return
        // The budget is the smaller of 10 s and what is left of the 15 s SDK window. Example:
        // after 8 s of init time, min(10000, 15000 − 8000) = 7000 ms; at 15 s or more it is ≤ 0
        // and nothing is done.
        if (minOf(BILLING_MODE_WAIT_MS, SDK_INIT_TIMEOUT_MS - elapsedInitTime()) <= 0L) return

        // On a first launch that needs consent, consent runs before registering;
        // consentHandledEarly then makes isConsentStored true, so initialize does not show the
        // form again. showConsent pauses the safety timer meanwhile.
        if (!isConsentStored() && AdController.isFirstLaunch(context) && ConsentUtils.isConsentRequired(context)) {
            AdLogger.log("[LoadingFragment] First launch - consent before the early register")
            val consentDone: CompletableDeferred<Unit> = CompletableDeferred()
            showConsent(consentDone)
            consentDone.await()
            consentHandledEarly = true
        }

        // Recomputed after the consent step; since consent time is paused, the budget mostly
        // reflects non-user work.
        val waitMs = minOf(BILLING_MODE_WAIT_MS, SDK_INIT_TIMEOUT_MS - elapsedInitTime())
        if (waitMs <= 0L || !isAdded) return
        // With a host that is not a BaseActivity nothing is registered; earlyRegister stays null
        // and continueAfterConsent starts its own registration.
        val activity = activity as? BaseActivity ?: return
        val registerDone: CompletableDeferred<Unit> = CompletableDeferred()
        // Stored before the call, so continueAfterConsent awaits this same registration instead of
        // starting a second one, even when the timeout below fires first.
        earlyRegister = registerDone
        AdLogger.log("[LoadingFragment] Billing mode unknown - registering before the onboarding choice (max ${waitMs}ms)")
        AdController.registerDeviceAsync(activity) { registerDone.complete(Unit) }
        // A timeout only stops waiting here; the registration keeps running and registerDone
        // completes later.
        val result = withTimeoutOrNull(waitMs) { registerDone.await() }
        if (result == null) {
            AdLogger.log("[LoadingFragment] Register not back within ${waitMs}ms - Fenteno onboarding, register continues")
        }
    }

    /**
     * Coordinates SDK startup, the update check, consent and the Fenteno onboarding.
     *
     * @param updateCheck Running update check; true when an update is required.
     */
    suspend fun initialize(updateCheck: Deferred<Boolean>) {
        if (!isAdded) {
            Log.w(TAG, "[LoadingFragment] Fragment not attached, aborting initialization")
            return
        }

        // Without network: start a prepared offline build if one exists, otherwise show the offline state.
        val ctx = requireContext()
        // Checked on IO before any SDK work. Offline with an offline build: go straight to the
        // WebView. Offline without one: show the offline state and stop.
        if (!withContext(Dispatchers.IO) { AdController.isNetworkAvailable(ctx) }) {
            if (AdController.getAppUrl(ctx).startsWith(OFFLINE_BUILD_URL_PREFIX)) {
                AdLogger.log("[LoadingFragment] No network but an offline build is available - starting from local assets")
                withContext(Dispatchers.Main) { navigateToWebView() }
                return
            }
            Log.w(TAG, "[LoadingFragment] No network before SDK init - not waiting on doomed requests")
            withContext(Dispatchers.Main) { showOfflineState() }
            return
        }

        AdLogger.log("[LoadingFragment] Awaiting install referrer (register and Fenteno attributes need it)")
        // Null when the fragment detached during the network check; the referrer wait is then
        // skipped.
        val referrerContext = getContext()
        if (referrerContext != null) {
            val referrerDone: CompletableDeferred<Unit> = CompletableDeferred()
            // The await below has no timeout, so it relies on fetch either calling back or
            // throwing; a synchronous throw completes the deferred here.
            try {
                InstallReferrer.fetch(referrerContext) { referrerDone.complete(Unit) }
            } catch (e: Exception) {
                Log.e(TAG, "[LoadingFragment] Error processing install referrer: ${e.message}")
                referrerDone.complete(Unit)
            }
            referrerDone.await()
        }

        // May show consent and wait up to the billing-mode budget; the billing mode is read only
        // after it returns.
        registerBeforeOnboarding(ctx)

        // Native billing starts the SDK in the background and counts as success. Otherwise the
        // start gets what is left of 15 s, but at least 1 s: 12.5 s elapsed gives max(1000, 2500)
        // = 2500 ms, 14.8 s gives 1000 ms. null means timeout; a failed Result means an exception.
        val startResult: Result<Any?>? = if (BillingMode.isNative(ctx)) {
            AdLogger.log("[LoadingFragment] Native billing - not waiting for Fenteno")
            val applicationContext = ctx.applicationContext
            AdController.backgroundSdkScope.launch { ZaldeNo.start(applicationContext) }
            Result.success(Unit)
        } else {
            withTimeoutOrNull(maxOf(1000L, SDK_INIT_TIMEOUT_MS - elapsedInitTime())) {
                runCatching { ZaldeNo.start(ctx) }
            }
        }
        // false on timeout or failure, true on the native path and after a successful start.
        val fentenoStarted = startResult != null && startResult.isSuccess

        // The update check was started earlier, so it ran in parallel with the SDK start; an
        // update screen now holds the flow with the safety timer paused.
        handleUpdateRequired(updateCheck.await())

        // A null result and a failed Result are handled the same way: offline build first, then a
        // network check, otherwise continue without Fenteno.
        if (startResult == null || startResult.isFailure) {
            Log.w(TAG, "[LoadingFragment] ZaldeNo.start() failed or timed out (timedOut=${startResult == null})")
            if (AdController.getAppUrl(ctx).startsWith(OFFLINE_BUILD_URL_PREFIX)) {
                AdLogger.log("[LoadingFragment] Offline build available - starting from local assets")
                withContext(Dispatchers.Main) { navigateToWebView() }
                return
            }
            // Checked again here, since the SDK start may have failed for lack of network after
            // the first check passed.
            val online = withContext(Dispatchers.IO) { AdController.isNetworkAvailable(ctx) }
            if (!online) {
                withContext(Dispatchers.Main) { showOfflineState() }
                return
            }
            Log.w(TAG, "[LoadingFragment] Device is online - continuing initialization without Fenteno")
        }

        // Update the progress
        if (isAdded) {
            withContext(Dispatchers.Main) {
                // Continues from onViewCreated's 0→10 animation to 15.
                progressUpdater.animate(10, 15, getString(R.string.loading_app))
            }
        } else {
            Log.w(TAG, "[LoadingFragment] Fragment is not attached. Skipping progress update.")
        }

        // One-shot flag: it is cleared before use, so only this startup takes the sequential flow
        // because of it.
        val skipOnboarding = RemoteConfig.getBoolean("skip_onboarding_paywall", false)
        if (skipOnboarding) {
            AdLogger.log("[LoadingFragment] Onboarding skipped (flag set) — falling back to sequential flow")
            RemoteConfig.putBoolean("skip_onboarding_paywall", false)
            val consentDone: CompletableDeferred<Unit> = CompletableDeferred()
            if (isConsentStored()) {
                AdLogger.log("[LoadingFragment] Consent already stored, skipping consent screen")
                consentDone.complete(Unit)
            } else {
                // Consent runs in its own coroutine, so continueAfterConsent registers and
                // preloads meanwhile and waits on consentDone only just before the ads preload.
                lifecycleScope.launch { showConsent(consentDone) }
            }
            continueAfterConsent(consentDone)
            return
        }

        // Native billing marks the onboarding to be shown by the page, and nativeStartup makes
        // navigateToWebView set the navigation flag.
        if (BillingMode.isNative(ctx)) {
            AdLogger.log("[LoadingFragment] Native billing — onboarding paywall goes to the page, sequential flow")
            WebViewHolder.setPresentationOnPage("onboarding", true)
            nativeStartup = true
            val consentDone: CompletableDeferred<Unit> = CompletableDeferred()
            if (isConsentStored()) {
                AdLogger.log("[LoadingFragment] Consent already stored, skipping consent screen")
                consentDone.complete(Unit)
            } else {
                lifecycleScope.launch { showConsent(consentDone) }
            }
            continueAfterConsent(consentDone)
            return
        }

        // Without a started SDK there is no onboarding to prefetch.
        if (!fentenoStarted) {
            AdLogger.log("[LoadingFragment] Fenteno did not start - no onboarding to fetch, sequential flow")
            val consentDone: CompletableDeferred<Unit> = CompletableDeferred()
            if (isConsentStored()) {
                consentDone.complete(Unit)
            } else {
                lifecycleScope.launch { showConsent(consentDone) }
            }
            continueAfterConsent(consentDone)
            return
        }

        AdLogger.log("[LoadingFragment] Install referrer done — prefetching onboarding")
        val prefetchDone: CompletableDeferred<Unit> = CompletableDeferred()
        AdLogger.log("[LoadingFragment] Start prefetchOnboarding")
        // The prefetch callback is the only thing that ends this wait; no timeout bounds it.
        FentenoManager.prefetch("onboarding") { prefetchDone.complete(Unit) }
        AdLogger.log("[LoadingFragment] Waiting for onboarding prefetch to complete...")
        prefetchDone.await()

        val loaded: PLYPresentationBase.Loaded? = FentenoManager.getPrefetched("onboarding")
        // Only a NORMAL presentation is shown as onboarding; a missing one or any other type falls
        // back to the sequential flow.
        if (loaded == null || loaded.type != PLYPresentationType.NORMAL) {
            AdLogger.log("[LoadingFragment] No onboarding presentation available — falling back to sequential flow")
            val consentDone: CompletableDeferred<Unit> = CompletableDeferred()
            if (isConsentStored()) {
                AdLogger.log("[LoadingFragment] Consent already stored, skipping consent screen")
                consentDone.complete(Unit)
            } else {
                lifecycleScope.launch { showConsent(consentDone) }
            }
            continueAfterConsent(consentDone)
            return
        }

        // Consent is awaited in place here, so the onboarding is shown only after the consent form
        // has completed.
        if (isConsentStored()) {
            AdLogger.log("[LoadingFragment] Onboarding ready — consent already stored")
        } else {
            AdLogger.log("[LoadingFragment] Onboarding ready — showing consent screen first")
            val consentDone: CompletableDeferred<Unit> = CompletableDeferred()
            showConsent(consentDone)
            consentDone.await()
        }

        if (isAdded && view != null) {
            AdLogger.log("[LoadingFragment] Consent complete — showing onboarding while background work continues")
            val onboardingDone: CompletableDeferred<Unit> = CompletableDeferred()
            // Set before show, so the completion callback is in place when the presentation
            // starts; the onboarding's end then acts as the consent signal for
            // continueAfterConsent.
            FentenoManager.setOnboardingListener { onboardingDone.complete(Unit) }
            val activity = getActivity()
            if (activity == null) {
                Log.w(TAG, "[LoadingFragment] Fragment detached before onboarding could be shown, skipping")
                return
            }
            FentenoManager.show(activity, "onboarding")
            // Runs in a new coroutine, so registering, downloading and preloading overlap with the
            // onboarding, and initialize returns right away.
            lifecycleScope.launch { continueAfterConsent(onboardingDone) }
            return
        }
        // No further step is started on this path.
        Log.w(TAG, "[LoadingFragment] Fragment detached during consent, skipping onboarding")
    }

    /**
     * Sequential flow: register the device, download the offline build if enabled, preload the
     * WebView, wait for consent, then wait for the WebView and navigate.
     */
    suspend fun continueAfterConsent(consentDone: CompletableDeferred<Unit>) {
        if (isAdded) {
            withContext(Dispatchers.Main) {
                progressUpdater.update(15, getString(R.string.loading_app))
            }
        }
        // Returns quietly once detached; each later getContext() ?: return ends the flow the same
        // way.
        val context = getContext() ?: return

        // The early preload runs only when no build package is expected, since a downloaded build
        // changes the URL below.
        val preloadJob: Deferred<Unit>? =
            if (AdController.isPreloadEnabled() && !RemoteConfig.getBoolean("build_package_enabled", false)) {
                val appUrl = AdController.getAppUrl(context)
                AdLogger.log("[LoadingFragment] Preloading $appUrl while register runs")
                lifecycleScope.async { preloadWebView(appUrl) }
            } else {
                null
            }

        // Reuses the registration from registerBeforeOnboarding, which may still run after its
        // timeout; awaiting it here keeps the download after registration.
        val earlyRegister = this.earlyRegister
        if (earlyRegister != null) {
            AdLogger.log("[LoadingFragment] Awaiting the register started for the billing mode")
            earlyRegister.await()
        } else {
            val registerDone: CompletableDeferred<Unit> = CompletableDeferred()
            AdLogger.log("[LoadingFragment] Registering device (awaiting completion for build download)")
            // Hosts that are not a BaseActivity end the flow here without registering.
            val activity = activity as? BaseActivity ?: return
            AdController.registerDeviceAsync(activity) { registerDone.complete(Unit) }
            registerDone.await()
        }

        val isDebug = AdController.isDebugBuild(getContext() ?: return)
        // Debug builds never download; other builds download only when build_package_enabled is
        // set.
        val downloadBuild = !isDebug && RemoteConfig.getBoolean("build_package_enabled", false)
        if (isDebug) {
            AdLogger.log("[LoadingFragment] Skipping build download in debug mode")
        }
        if (!downloadBuild) {
            AdLogger.log("[LoadingFragment] Build package not enabled, skipping offline build download")
        } else {
            if (isAdded) {
                withContext(Dispatchers.Main) {
                    progressUpdater.update(15, getString(R.string.loading_assets))
                }
            }
            val downloadContext = getContext() ?: return
            val task = BuildDownloadTask(downloadContext)
            // Stored so the stall dialog and onDestroy can cancel the download.
            activeBuildDownloadTask = task
            val label = if (isAdded) getString(R.string.loading_assets) else "Loading assets"
            // Each tick restarts the stall window for waitForWebViewAndNavigate; UI updates are
            // posted through runOnUiThread.
            task.setProgressListener { downloadedBytes, totalBytes ->
                lastLoadingProgressTime = System.currentTimeMillis()
                if (isAdded) {
                    val downloadedKb = downloadedBytes / 1024
                    val totalKb = totalBytes / 1024
                    // Example: 3 MB of 12 MB gives percent 25 and bar 15 + 25·40/100 = 25, text
                    // "3.0 MB / 12.0 MB". A total of 0 or less gives 0% and shows only the
                    // downloaded size.
                    val percent = if (totalBytes > 0L) (downloadedBytes * 100 / totalBytes).toInt().coerceIn(0, 100) else 0
                    // The download fills the 15..55 part of the progress bar
                    val barProgress = 15 + percent * 40 / 100
                    val text = if (totalBytes > 0L) {
                        "$label\n${formatSize(downloadedKb)} / ${formatSize(totalKb)}"
                    } else {
                        "$label\n${formatSize(downloadedKb)}"
                    }
                    activity?.runOnUiThread { progressUpdater.update(barProgress, text) }
                }
            }
            // Shared flag read by onResume and the stall dialog; finally clears it and the task
            // reference even when the download throws.
            isBuildDownloading = true
            try {
                task.download()
            } catch (e: Exception) {
                // A failed download is only logged; the flow continues and resolves the app URL
                // below.
                Log.e(TAG, "[LoadingFragment] Build download failed", e)
            } finally {
                isBuildDownloading = false
                activeBuildDownloadTask = null
            }
        }

        if (!isAdded || getContext() == null) {
            Log.w(TAG, "[LoadingFragment] Fragment detached after build download, aborting initialization")
            return
        }
        // Resolved only after the download step, so it is read after any build the download
        // installed.
        val appUrl = AdController.getAppUrl(getContext() ?: return)
        AdLogger.log("[LoadingFragment] Resolved URL: $appUrl")
        if (isAdded) {
            withContext(Dispatchers.Main) {
                progressUpdater.animate(55, 70, getString(R.string.loading_app))
            }
        }

        // A downloaded build changes the URL, so the early preload is restarted
        val webViewPreload: Deferred<Unit> = if (preloadJob == null || downloadBuild) {
            preloadJob?.cancel()
            lifecycleScope.async { preloadWebView(appUrl) }
        } else {
            preloadJob
        }

        AdLogger.log("[LoadingFragment] Wait for consent to complete.")
        // Consent, or the onboarding's end, is awaited only now, so everything above ran during
        // it.
        consentDone.await()

        // Ads are preloaded only after consent has completed.
        AdLogger.log("[LoadingFragment] Start preloading the banners / interstitial.")
        (getActivity() as? MainActivity)?.preloadAds()
        if (isAdded) {
            withContext(Dispatchers.Main) {
                progressUpdater.animate(70, 85, getString(R.string.loading_app))
            }
        }

        AdLogger.log("[LoadingFragment] No onboarding — waiting for WebView and navigating")
        // Ends the sequential flow; the 85→90 step happens at the start of the wait.
        waitForWebViewAndNavigate(webViewPreload)
    }

    /**
     * Preloads and shows the consent form; [consentDone] is completed by the form.
     * The safety timer is paused until then.
     */
    suspend fun showConsent(consentDone: CompletableDeferred<Unit>) {
        // Paused here and resumed through invokeOnCompletion, so whoever completes consentDone
        // ends this pause exactly once.
        pauseSafetyTimeout()
        consentDone.invokeOnCompletion { resumeSafetyTimeout() }
        val preloadDone: CompletableDeferred<Unit> = CompletableDeferred()
        AdLogger.log("[LoadingFragment] Start preload and show consent screen.")
        val consentStarted = SystemClock.elapsedRealtime()
        // The same PreloadResult object goes to preload and then to show.
        val preloadResult = ConsentForm.PreloadResult(0)
        // Runs in lifecycleScope, so a lifecycle cancellation stops it and preloadDone then never
        // completes.
        lifecycleScope.launch {
            ConsentForm.preload(preloadResult)
            preloadDone.complete(Unit)
        }
        AdLogger.log("[LoadingFragment] Consent form preloaded. Showing the form...")
        preloadDone.await()
        withContext(Dispatchers.Main) {
            // requireActivity throws IllegalStateException if the fragment has lost its activity
            // by the time the preload finishes.
            ConsentForm.show(requireActivity(), preloadResult, consentStarted) { consentDone.complete(Unit) }
        }
    }

    private suspend fun preloadWebView(url: String?) {
        if (isNavigatingToWebView) {
            AdLogger.log("[LoadingFragment] App already shown, not switching to $url")
            return
        }

        AdLogger.log("[LoadingFragment] start preloadWebView")

        val completable: CompletableDeferred<Unit> = CompletableDeferred()
        // URL choice: the argument, then the url field, then AdController.getAppUrl; with none
        // available the method returns without loading. A marker parameter is then added: "…/app"
        // becomes "…/app?preloading=1" and "…/app?a=1" becomes "…/app?a=1&preloading=1".
        var currentUrl = url ?: this.url ?: getContext()?.let { AdController.getAppUrl(it) }
        ?: return
        // append &preloading=1 to the URL
        currentUrl += if (currentUrl.contains("?")) "&preloading=1" else "?preloading=1"

        // Without an activity nothing loads and the deferred finishes at once; otherwise it
        // suspends until the load callback, which is what waitForWebViewAndNavigate sees as
        // preloadJob.isCompleted.
        getActivity()?.let {
            WebViewHolder.load(it,
                currentUrl
            ) { completable.complete(Unit) }
            completable.await()
        }
    }

    /**
     * The update check starts as its own main-thread coroutine, so it runs while initialize checks
     * the network and starts the SDK; initialize awaits it after the SDK start.
     */
    private suspend fun startInitialization() {
        initialize(lifecycleScope.async(Dispatchers.Main) { appUpdateChecker.isUpdateRequired() })
    }

    /**
     * Values shared by every instance in the process; the flags outlive fragment recreation.
     */
    companion object {
        private const val TAG = "CORE (SplashKit)"
        /**
         * Upper bound for the early register wait, further capped by what is left of
         * SDK_INIT_TIMEOUT_MS.
         */
        private const val BILLING_MODE_WAIT_MS = 10_000L
        /** URL prefix of a local offline build. */
        private const val OFFLINE_BUILD_URL_PREFIX = "https://bas.offline"
        private const val ONBOARDING_RESERVE_MS = 5_000L
        private const val SAFETY_TIMEOUT_MS = 20_000L
        /**
         * Budget measured with elapsedInitTime, so paused user waits do not use it up.
         */
        private const val SDK_INIT_TIMEOUT_MS = 15_000L

        /**
         * True only while continueAfterConsent's download runs.
         */
        @Volatile
        private var isBuildDownloading = false

        // Shared across instances so a recreated fragment does not initialize twice.
        @Volatile
        private var isInitializationComplete = false

        /**
         * Set in onViewCreated and cleared on hand-off, onDestroy or onDetach; an instance that
         * sees it true skips its own startup and navigates to the WebView.
         */
        @Volatile
        private var isLoadingInProgress = false

        private fun setLoadingInProgress(value: Boolean) {
            isLoadingInProgress = value
            AdLogger.log("[LoadingFragment] setLoadingInProgress = $value")
        }

        /** Formats a size in KB, switching to MB from 1024 KB. */
        fun formatSize(kb: Long): String {
            // Example: 512 gives "512 KB", 1536 gives "1.5 MB". String.format uses the default
            // locale, so the decimal separator can vary.
            if (kb >= 1024L) {
                return String.format("%.1f MB", kb / 1024.0)
            }
            return "$kb KB"
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only theming happens here; content and progress setup follow in onViewCreated.
        val view = inflater.inflate(R.layout.fragment_splash, container, false)
        // Background, progress bar and texts take the splash theme colors
        val theme = SplashTheme.from(view.context)
        view.background = theme.background()
        view.findViewById<ProgressBar>(R.id.progressBar2)
            .progressDrawable = theme.progressDrawable(view.resources)
        view.findViewById<TextView>(R.id.appNameTextView)
            .setTextColor(theme.appNameColor())
        view.findViewById<TextView>(R.id.appVersionTextView)
            .setTextColor(theme.versionColor())
        view.findViewById<TextView>(R.id.statusTextView)
            .setTextColor(theme.statusColor())
        return view
    }

    /**
     * Cancels a running download and clears the shared loading flag, so a later instance does not
     * see the flow as still running.
     */
    public override fun onDestroy() {
        super.onDestroy()
        // Cancel the build download when the fragment is destroyed
        if (activeBuildDownloadTask != null) {
            AdLogger.log("[LoadingFragment] onDestroy - Cancelling active build download")
            activeBuildDownloadTask!!.cancel()
            activeBuildDownloadTask = null
        }

        // Cancel coroutine scope
        scope.cancel()

        // Always clean up loading flag when fragment is destroyed
        setLoadingInProgress(false)
        AdLogger.log("[LoadingFragment] onDestroy - Reset loading flag")
    }


    /**
     * Also clears the shared loading flag when the fragment leaves its activity.
     */
    public override fun onDetach() {
        super.onDetach()
        setLoadingInProgress(false)
        AdLogger.log("[LoadingFragment] onDetach - Reset loading flag")

    }

    /**
     * Recovery forces navigation only if this instance started init, was resumed before, has not
     * navigated, is still marked loading, has no download running and has no active child
     * coroutine in lifecycleScope.
     */
    public override fun onResume() {
        super.onResume()
        AdLogger.log("[LoadingFragment] onResume called (hasResumedOnce=$hasResumedOnce)")

        // A Fenteno presentation on top of the loader is not a stuck state.
        if (FentenoManager.isVisible() && !FentenoManager.wasShown("LoadingFragment.onResume")) {
            AdLogger.log("[LoadingFragment] Skipping stuck state recovery - Fenteno is visible")
            return
        }

        // Check if we just came back from background in an inconsistent state: still marked as
        // loading, but no start-up work is running any more
        if (hasResumedOnce && isInitialized && !isNavigatingToWebView &&
            isLoadingInProgress && !isBuildDownloading &&
            lifecycleScope.coroutineContext.job.children.none { it.isActive }
        ) {
            Log.w(
                TAG,
                "[LoadingFragment] 🔧 resuming from background in stuck state - forcing navigation to main app"
            )
            // Force navigation to main app - we're in a stuck state
            navigateToMainAppSafely()
        } else if (hasResumedOnce && isBuildDownloading) {
            AdLogger.log("[LoadingFragment] Skipping stuck state recovery - build download is in progress")
        }

        // Set after the checks, so the first resume never triggers recovery.
        hasResumedOnce = true
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prevent duplicate initialization if the fragment is recreated
        if (isInitialized) {
            // isInitialized is per instance, so this only stops a repeat on this same fragment,
            // such as after its view is recreated.
            Log.w(
                TAG,
                "[LoadingFragment] Already initialized, skipping duplicate initialization"
            )
            return
        }

        // Check if initialization is already in progress in another instance
        if (isLoadingInProgress) {
            // Another instance is still loading, so this one hands off to the WebView at once
            // without starting its own flow.
            Log.w(
                TAG,
                "[LoadingFragment] Another instance is already loading, finishing this one"
            )

            val act1 = getActivity()
            if (act1 is MainActivity) {
                act1.navigateToWebViewFragment(null)
            }
            return
        }

        // Both flags are set before any async work, so the guards above hold for any re-entry.
        isInitialized = true
        setLoadingInProgress(true)

        AdLogger.log("[LoadingFragment] Starting initialization")

        // Not while a Fenteno presentation is visible on top of the loader
        if (!FentenoManager.isVisible()) {
            (getActivity() as? MainActivity)?.startLoadingFlow()
        }

        // Initialize loading UI components
        val logoView: ImageView =
            view.findViewById(R.id.appIconView)

        val appCtx = requireActivity().applicationContext

        try {
            val icon = AdController.getAppIcon(appCtx)
            // Only a usable bitmap is rounded, with a corner radius of width/6, for example 192 px
            // giving 32 px; any other drawable is shown as is.
            if (icon is BitmapDrawable && icon.bitmap != null && !icon.bitmap.isRecycled && icon.bitmap.width > 0) {
                val roundedDrawable = RoundedBitmapDrawableFactory.create(appCtx.resources, icon.bitmap)
                roundedDrawable.setCornerRadius((icon.bitmap.width.toFloat()) / 6.0f)
                logoView.setImageDrawable(roundedDrawable)
            } else {
                logoView.setImageDrawable(icon)
            }
        } catch (e: Exception) {
            Log.w(TAG, "[LoadingFragment] Failed to set rounded app icon", e)
        }

        val applicationContext = requireActivity().applicationContext
        val appNameView =
            view.findViewById<TextView>(R.id.appNameTextView)
        appNameView
            .text = applicationContext.applicationInfo.loadLabel(applicationContext.packageManager)

        // Shows "v" + versionName, or nothing when it cannot be read
        val appVersionView = view.findViewById<TextView>(R.id.appVersionTextView)
        // versionName can be null; null, blank and a failed lookup all show an empty text.
        val versionName = try {
            applicationContext.packageManager
                .getPackageInfo(applicationContext.packageName, 0)
                .versionName
        } catch (e: Exception) {
            Log.w(TAG, "[LoadingFragment] Could not read the app version for the splash", e)
            null
        }
        appVersionView.text =
            if (versionName.isNullOrBlank()) "" else "v$versionName"

        // Initialize progress UI
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar2)
        val statusText: TextView = view.findViewById(R.id.statusTextView)
        // progressUpdater is usable from here on; initialize's first update runs inside the
        // coroutine launched below.
        this.progressUpdater = ProgressUpdater(progressBar, statusText)

        this.updateButton = view.findViewById(R.id.updateButton)
        this.skipUpdateText = view.findViewById(R.id.skipUpdateText)

        // Initialize App Update Checker
        this.appUpdateChecker = AppUpdateChecker(requireActivity())

        // Initial progress bar state
        if (isAdded) {
            // First progress stage: 0→10 here, 10→15 after the SDK start, 15→55 during the
            // download, 55→70, 70→85, then 90 while waiting for the WebView.
            progressUpdater.animate(0, 10, getString(R.string.checking_for_updates))
        } else {
            Log.w(TAG, "[LoadingFragment] Fragment is not attached. Skipping progress update.")
        }

        lifecycleScope.launch {
            // Clears the pause counters before the run starts, so pauses left from an earlier run
            // do not count.
            synchronized(safetyPauseLock) {
                safetyPauseDepth = 0
                safetyPausedMs = 0L
            }
            // Set just before startInitialization, so elapsedInitTime measures from the start of
            // initialization.
            initStartedAt = SystemClock.elapsedRealtime()
            startInitialization()
        }
    }
}
