package unnamed

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/** Play in-app updates: asks Play whether an update must be installed, and starts its update flow. */
class AppUpdateChecker(private val activity: Activity) {
    private val manager: AppUpdateManager = createManager(activity)
    private var updateInfo: AppUpdateInfo? = null

    /**
     * True when Play offers an update that can be installed right away (immediate flow).
     * No answer within [CHECK_TIMEOUT_MS], or an error (no Play Store), means no update.
     */
    suspend fun isUpdateRequired(): Boolean {
        val info = try {
            withTimeoutOrNull(CHECK_TIMEOUT_MS) { manager.appUpdateInfo.await() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AdLogger.log("[AppUpdateChecker] Update check failed: ${e.message}")
            null
        }
        updateInfo = info
        return info != null &&
            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
    }

    /** Starts Play's immediate update flow for the update found by [isUpdateRequired]. */
    fun startUpdate() {
        val info = updateInfo ?: return
        manager.startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
    }

    companion object {
        private const val CHECK_TIMEOUT_MS = 5_000L

        /** Makes the Play update manager; a test may hand in Play's own FakeAppUpdateManager. */
        var createManager: (Context) -> AppUpdateManager = { AppUpdateManagerFactory.create(it) }
    }
}
