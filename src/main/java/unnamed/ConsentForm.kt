package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.os.SystemClock

/** The ads consent form: a plain dialog (Google's UMP is not available) that stores the answer as "ads_consent". */
object ConsentForm {
    /** Preload state: [status] is [READY] once the form can be shown. */
    class PreloadResult(var status: Int)

    const val READY = 1

    /** The form needs nothing from the network, so it is ready at once. */
    fun preload(result: PreloadResult) {
        result.status = READY
    }

    /** Shows the form; [onDone] runs once the user answered (or at once when it was not preloaded). */
    fun show(activity: Activity, result: PreloadResult, startedAt: Long, onDone: () -> Unit) {
        if (result.status != READY || activity.isFinishing) return onDone()
        fun answer(granted: Boolean) {
            Prefs.putBoolean("ads_consent", granted)
            AdLogger.log("[ConsentForm] Consent ${if (granted) "granted" else "denied"} after ${SystemClock.elapsedRealtime() - startedAt} ms")
            onDone()
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.consent_title)
            .setMessage(R.string.consent_message)
            .setCancelable(false)
            .setPositiveButton(R.string.consent_accept) { _, _ -> answer(true) }
            .setNegativeButton(R.string.consent_decline) { _, _ -> answer(false) }
            .show()
    }
}
