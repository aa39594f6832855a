package unnamed

import android.content.Context

/** The billing mode the backend sends in the remote settings ("billing_mode"). */
object BillingMode {
    private const val NATIVE = "native"

    /** True when purchases run through the app's own billing and the page shows the paywall. */
    fun isNative(context: Context): Boolean = RemoteConfig.getString("billing_mode", null) == NATIVE
}
