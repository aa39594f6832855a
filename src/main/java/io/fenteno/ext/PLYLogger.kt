/*
 * Writes the SDK's messages to the debug log under one tag.
 */
package io.fenteno.ext

import android.util.Log

/** The SDK's log. */
object PLYLogger {
    private const val TAG = "Fenteno"

    fun internalLog(message: String) {
        Log.d(TAG, message)
    }
}
