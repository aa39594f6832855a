package unnamed

import android.content.Context

/** Whether this device is registered with the backend (registration stored its bearer token). */
object RegistrationState {
    fun isRegistered(context: Context): Boolean = AdController.hasBearerToken()
}
