package unnamed

import android.animation.ObjectAnimator
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

/** Drives the splash screen's progress bar and status text. Call on the main thread. */
class ProgressUpdater(private val progressBar: ProgressBar, private val statusText: TextView) {
    private var animator: ObjectAnimator? = null

    /** Sets the bar to [progress] (0..100) and shows [text]. */
    fun update(progress: Int, text: String) {
        animator?.cancel()
        progressBar.visibility = View.VISIBLE
        progressBar.progress = progress
        statusText.text = text
    }

    /** Shows [text] and moves the bar smoothly from [from] to [to]. */
    fun animate(from: Int, to: Int, text: String) {
        update(from, text)
        animator = ObjectAnimator.ofInt(progressBar, "progress", from, to).setDuration(ANIMATION_MS).also { it.start() }
    }

    /** Stops the progress and shows [message] in place of the status. */
    fun showError(message: String) {
        animator?.cancel()
        progressBar.visibility = View.INVISIBLE
        statusText.text = message
    }

    private companion object {
        const val ANIMATION_MS = 600L
    }
}
