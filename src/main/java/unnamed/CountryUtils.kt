package unnamed

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/** The user's country: EU membership, detection from the SIM or network, and the referrer's country parameters. */
object CountryUtils {
    private val EU_COUNTRIES = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
        "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE"
    )

    fun isEu(country: String): Boolean = country.uppercase(Locale.US) in EU_COUNTRIES

    /** The SIM's country, else the network's; null when neither is known. */
    fun detect(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
        return listOf(tm.simCountryIso, tm.networkCountryIso).firstOrNull { !it.isNullOrEmpty() }?.uppercase(Locale.US)
    }

    /**
     * "&country=XX&is_eu=true|false" for the stored (else the locale's) country, to append to
     * [referrer]; empty when the referrer already names a country or none is known.
     */
    fun countryParams(referrer: String): String {
        if (referrer.split("&").any { it.startsWith("country=") }) return ""
        val country = Prefs.getString("country", null).takeUnless { it.isNullOrEmpty() }
            ?: Locale.getDefault().country
        if (country.isEmpty()) return ""
        return "&country=$country&is_eu=${isEu(country)}"
    }
}
