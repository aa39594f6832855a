package unnamed

import android.util.Log

/** The app's log: one tag for all its parts. */
object AdLogger {
    private const val TAG = "BAS (ExampleStudio)"

    @JvmStatic
    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }
}
