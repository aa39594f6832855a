package unnamed

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat

/** Asks the user for the activity recognition permission (run on the UI thread). */
class ActivityRecognitionRequester(private val activity: Activity) : Runnable {
    override fun run() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), REQUEST_CODE)
    }

    private companion object {
        const val REQUEST_CODE = 1001
    }
}
