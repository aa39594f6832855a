package unnamed

import android.os.Handler
import android.os.Looper

/** Runs an ad load that waited for the ads SDK, on the main thread where ad loads belong. */
object AdLoadRunner {
    fun execute(load: () -> Unit) {
        Handler(Looper.getMainLooper()).post(load)
    }
}
