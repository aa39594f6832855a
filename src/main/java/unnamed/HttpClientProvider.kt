package unnamed

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The app's one OkHttpClient (shared connection pool and timeouts). */
object HttpClientProvider {
    private val shared: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun getClient(): OkHttpClient = shared
}
