package unnamed

import android.content.Context

/** The backend's address, as the manifest names it. */
object ServerConfig {
    fun getBaseUrl(context: Context): String = AppMetadata.baseUrl(context)
}
