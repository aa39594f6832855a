package unnamed

import android.content.Context

/** Whether the user must be asked for ads consent (GDPR: users in the EU). */
object ConsentUtils {
    fun isConsentRequired(context: Context): Boolean = AdController.isEuUser(context)
}
