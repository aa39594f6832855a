package unnamed

import okhttp3.OkHttpClient

/** The app's one OkHttpClient (one shared connection pool). */
object HttpClientProvider {
    private val client = OkHttpClient()

    fun getClient(): OkHttpClient = client
}
