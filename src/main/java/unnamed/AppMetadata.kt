package unnamed

import android.content.Context
import android.content.pm.PackageManager
import java.net.InetAddress

/** The manifest's <meta-data> values. */
object AppMetadata {
    private const val BASE_URL_KEY = "com.zaldeno.core.BASE_URL"
    private const val PING_ADDRESS_KEY = "com.zaldeno.core.PING_ADDRESS"

    fun readString(context: Context, key: String): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get(key)?.toString()
    }

    fun baseUrl(context: Context): String = readString(context, BASE_URL_KEY) ?: ""

    /** The connectivity probe's address and port (PING_ADDRESS, host:port); null where none is set. */
    fun pingAddress(context: Context): Pair<ByteArray, Int>? = readString(context, PING_ADDRESS_KEY)?.let {
        InetAddress.getByName(it.substringBeforeLast(':')).address to it.substringAfterLast(':').toInt()
    }

    /** An entitled user gets no ads. */
    fun isAdFree(context: Context): Boolean = AdController.isEntitled(context)
}
