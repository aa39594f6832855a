/*
 * Unless Prefs holds "install_referrer", fetch connects an InstallReferrerClient and waits for its
 * setup callback, which queues the upload or logs why not, then ends the connection and calls
 * onDone.
 */
package unnamed

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

/** Reads Play's install referrer once and hands it to AdController.enqueueInstallReferrerUpload. */
object InstallReferrer {
    /** Calls [onDone] when the referrer is stored, or at once when Play cannot give one. */
    fun fetch(context: Context, onDone: () -> Unit) {
        // Only the key's presence counts; its value is not read.
        if (Prefs.hasKey("install_referrer")) return onDone()
        // The application context serves both the client and the upload.
        val appContext = context.applicationContext
        val client = InstallReferrerClient.newBuilder(appContext).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        val details = client.installReferrer
                        // A null referrer string is passed on as an empty one.
                        AdController.enqueueInstallReferrerUpload(
                            appContext,
                            details.installReferrer ?: "",
                            details.referrerClickTimestampSeconds,
                            details.installBeginTimestampSeconds
                        )
                    } else {
                        AdLogger.log("[InstallReferrer] Not available (response $responseCode)")
                    }
                } catch (e: Exception) {
                    AdLogger.log("[InstallReferrer] Could not read the referrer: ${e.message}")
                } finally {
                    // The finally block ends the connection and calls onDone whether the read
                    // succeeded, was unavailable or threw.
                    client.endConnection()
                    onDone()
                }
            }

            // A disconnect also calls onDone, leaving the connection as it is.
            override fun onInstallReferrerServiceDisconnected() {
                onDone()
            }
        })
    }
}
