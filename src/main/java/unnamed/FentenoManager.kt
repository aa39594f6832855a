package unnamed

import android.app.Activity
import android.view.ViewGroup
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The app's paywall: prefetches a placement's presentation and shows it over the activity. */
object FentenoManager {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val models = mutableMapOf<String, PLYPresentationViewModel>()
    private var onboardingListener: (() -> Unit)? = null
    private var current: PLYPresentationView? = null
    private var closed = false

    /** Loads [placement]'s presentation in the background, then calls [onDone], loaded or not. */
    fun prefetch(placement: String, onDone: () -> Unit) {
        val model = PLYPresentationViewModel()
        models[placement] = model
        scope.launch {
            try {
                val connection = ZaldeNo.connection ?: throw IllegalStateException("Fenteno not started")
                model.presentation = connection.presentations(placement).firstOrNull()
            } catch (e: Exception) {
                CallbackTask(28, model, e).invoke()
                AdLogger.log("[FentenoManager] Prefetch of $placement failed: ${e.message}")
            }
            onDone()
        }
    }

    fun getPrefetched(placement: String): PLYPresentationBase.Loaded? = models[placement]?.presentation

    /** [listener] runs when the shown presentation closes. */
    fun setOnboardingListener(listener: () -> Unit) {
        onboardingListener = listener
    }

    /** Shows [placement]'s prefetched presentation over [activity]'s content (main thread). */
    fun show(activity: Activity, placement: String) {
        val model = models[placement]?.takeIf { it.presentation != null } ?: return
        val view = PLYPresentationView(activity, model)
        view.onClose = CallbackTask(27, view, {
            current = null
            closed = true
            onboardingListener?.invoke()
        })
        closed = false
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
        current = view
    }

    fun isVisible(): Boolean = current != null

    /** Whether the last presentation shown has closed again; [caller] only names who asks. */
    fun wasShown(caller: String): Boolean = closed
}
