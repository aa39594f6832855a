package unnamed

import androidx.fragment.app.FragmentActivity

/** Base of the app's activities (a FragmentActivity: AppCompat is not part of the build). */
open class BaseActivity : FragmentActivity()
