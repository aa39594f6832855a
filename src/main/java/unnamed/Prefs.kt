package unnamed

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The app's key-value store ("bearer_token", "build_package_enabled", ...), over SharedPreferences.
 * RemoteConfig and PreferenceStore are the same store.
 */
object Prefs {
    private const val FILE_NAME = "app_prefs"
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    fun hasKey(key: String): Boolean = preferences.contains(key)

    /** True once device registration stored the remote settings ([storeRemoteSettings]). */
    fun isLoaded(): Boolean = getBoolean(LOADED_KEY, false)

    /**
     * Stores the backend's registration answer: the bearer token and the remote settings
     * ("billing_mode", "build_package_enabled", "build_package_url").
     */
    fun storeRemoteSettings(answer: JSONObject) {
        preferences.edit()
            .putString("bearer_token", answer.getString("token"))
            .putString("billing_mode", answer.optString("billing_mode"))
            .putBoolean("build_package_enabled", answer.optBoolean("build_package_enabled"))
            .putString("build_package_url", answer.optString("build_package_url"))
            .putBoolean(LOADED_KEY, true)
            .apply()
    }

    private const val LOADED_KEY = "remote_settings_loaded"
}

typealias RemoteConfig = Prefs
typealias PreferenceStore = Prefs
