package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store ("bearer_token", "build_package_enabled", ...), over SharedPreferences.
 * RemoteConfig and PreferenceStore are the same store.
 */
object Prefs {
    private const val FILE_NAME = "app_prefs"
    private lateinit var preferences: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    fun hasKey(key: String): Boolean = preferences.contains(key)
}

typealias RemoteConfig = Prefs
typealias PreferenceStore = Prefs
