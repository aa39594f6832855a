package unnamed

import android.content.Context
import android.content.pm.PackageManager

/** The manifest's <meta-data> values. */
object AppMetadata {
    private const val BASE_URL_KEY = "com.zaldeno.core.BASE_URL"

    fun readString(context: Context, key: String): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get(key)?.toString()
    }

    fun baseUrl(context: Context): String = readString(context, BASE_URL_KEY) ?: ""

    /** An entitled user gets no ads. */
    fun isAdFree(context: Context): Boolean = AdController.isEntitled(context)
}
