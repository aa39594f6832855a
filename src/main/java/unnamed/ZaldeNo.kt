package unnamed

import android.content.Context
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYConnection
import io.fenteno.managers.PLYManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts the Fenteno paywall SDK for the app. */
object ZaldeNo {
    /** The paywall service connection once [start] succeeded. */
    @Volatile
    var connection: PLYConnection? = null
        private set

    /** Gives the SDK the app's context, loads the stored privacy purposes and connects the app. */
    suspend fun start(context: Context): PLYConnection = withContext(Dispatchers.IO) {
        PLYManager.safeContext = context.applicationContext
        Fenteno.privacyManager.load()
        PLYConnection(context.packageName).also { connection = it }
    }
}
