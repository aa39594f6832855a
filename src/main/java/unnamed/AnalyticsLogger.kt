package unnamed

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

/** Logs an analytics event (Firebase Analytics) and writes it to the app's log. */
object AnalyticsLogger {
    fun logEvent(context: Context, name: String, params: Bundle) {
        AdLogger.debug("Analytics event: $name $params")
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }

    /** A JSON object as analytics params: whole numbers as Long, other numbers as Double, the rest as text. */
    fun toBundle(json: JSONObject): Bundle = Bundle().apply {
        for (key in json.keys()) {
            when (val value = json.get(key)) {
                is Int, is Long -> putLong(key, (value as Number).toLong())
                is Number -> putDouble(key, value.toDouble())
                else -> putString(key, value.toString())
            }
        }
    }
}
