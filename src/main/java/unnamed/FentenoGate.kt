package unnamed

import android.content.Context

/** Whether the Fenteno paywall SDK is switched off: the manifest flag FENTENO_DISABLED set to "1". */
object FentenoGate {
    fun isDisabled(context: Context): Boolean =
        AppMetadata.readString(context, "com.zaldeno.core.FENTENO_DISABLED") == "1"
}
