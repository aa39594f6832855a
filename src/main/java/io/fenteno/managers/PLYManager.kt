package io.fenteno.managers

import android.content.Context

/** The SDK's state shared by its managers. */
object PLYManager {
    /** The application context, once the SDK start has set it; null before. */
    @Volatile
    var safeContext: Context? = null
}
