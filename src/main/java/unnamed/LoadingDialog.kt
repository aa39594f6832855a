package unnamed

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** The dialog shown when loading makes no progress: the user chooses to wait or to retry. */
object LoadingDialog {
    private const val POLL_MS = 500L

    /**
     * Shows the Wait / Retry dialog over [fragment] and returns the answer. Returns
     * [LoadingFragment.LoadState.LOADED] (and closes the dialog) when the page becomes ready meanwhile.
     * Call on the main thread.
     */
    suspend fun awaitChoice(fragment: LoadingFragment): LoadingFragment.LoadState =
        suspendCancellableCoroutine { cont ->
            val handler = Handler(Looper.getMainLooper())
            lateinit var pollReady: Runnable
            val dialog = AlertDialog.Builder(fragment.requireContext())
                .setMessage(R.string.loading_stalled)
                .setCancelable(false)
                .create()
            fun answer(state: LoadingFragment.LoadState) {
                handler.removeCallbacks(pollReady)
                dialog.dismiss()
                if (cont.isActive) cont.resume(state)
            }
            pollReady = Runnable {
                if (WebViewHolder.isJsReady()) answer(LoadingFragment.LoadState.LOADED) else handler.postDelayed(pollReady, POLL_MS)
            }
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, fragment.getString(R.string.wait)) { _, _ -> answer(LoadingFragment.LoadState.WAIT) }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, fragment.getString(R.string.retry)) { _, _ -> answer(LoadingFragment.LoadState.RETRY) }
            cont.invokeOnCancellation { handler.post { handler.removeCallbacks(pollReady); dialog.dismiss() } }
            dialog.show()
            handler.postDelayed(pollReady, POLL_MS)
        }
}
