/*
 * Each call opens a fresh connection and keeps only the status code.
 */
package unnamed

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable

/** GETs the backend's /api/up [url]: true on a 2xx answer. */
class ApiUpProbe(private val url: URL) : Callable<Boolean> {
    override fun call(): Boolean {
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.useCaches = false
            // Reading responseCode sends the request; a timeout throws, and finally still
            // disconnects before the exception reaches the caller.
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }
}
