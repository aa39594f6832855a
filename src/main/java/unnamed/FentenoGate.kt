package unnamed

import android.content.Context

/** Whether the Fenteno paywall SDK is switched off; nothing in the app switches it off. */
object FentenoGate {
    fun isDisabled(context: Context): Boolean = false
}
