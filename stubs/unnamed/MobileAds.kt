// Stand-in for the ads SDK (play-services-ads, not served here) under the names the code gives it:
// MobileAds (start), FullScreenAd, RewardedFullScreenAd, BannerAdHandle, AdRevenue, AdLoadError
// (a gms LoadAdError), AdShowError (a gms AdError) and AdEventListener. An ad unit id loads on the
// main thread's next turn: an empty id fails with ERROR_CODE_INVALID_REQUEST, an id starting with
// "invalid" with ERROR_CODE_NO_FILL, and any other id loads. A shown ad is a plain view
// with the word "Ad" (full-screen ones add a close button); it raises shown and an impression paying
// IMPRESSION_REVENUE on the main thread's next turn after show(), and dismissed when closed.
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError

object MobileAds {
    const val ERROR_CODE_INTERNAL_ERROR = 0
    const val ERROR_CODE_INVALID_REQUEST = 1
    const val ERROR_CODE_NO_FILL = 3

    // Show error codes
    const val ERROR_CODE_AD_REUSED = 1
    const val ERROR_CODE_APP_NOT_FOREGROUND = 3

    /** What each impression pays: 1.5 USD. */
    @JvmField
    val IMPRESSION_REVENUE = AdRevenue(1_500_000L, "USD")

    class Status(val isReady: Boolean)

    /** Starts the SDK; [onComplete] hears at once that it is ready. */
    fun initialize(context: Context, onComplete: (Status) -> Unit) = onComplete(Status(true))

    internal fun <T> load(adUnitId: String, create: () -> T, onLoaded: (T) -> Unit, onFailed: (AdLoadError) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            when {
                adUnitId.isEmpty() -> onFailed(AdLoadError(ERROR_CODE_INVALID_REQUEST, "Empty ad unit id"))
                adUnitId.startsWith("invalid") -> onFailed(AdLoadError(ERROR_CODE_NO_FILL, "No ad for $adUnitId"))
                else -> onLoaded(create())
            }
        }
    }
}

class AdLoadError(code: Int, message: String) : LoadAdError(code, message)

class AdShowError(code: Int, message: String) : AdError(code, message)

/** An impression's revenue in micros of [currencyCode]. */
class AdRevenue(@JvmField val valueMicros: Long, @JvmField val currencyCode: String)

/** The events of a shown ad. */
interface AdEventListener {
    fun onAdShown() {}

    fun onAdImpression(revenue: AdRevenue)

    fun onAdDismissed() {}

    fun onAdFailedToShow(error: AdShowError) {}
}

/** A loaded full-screen (interstitial or app-open) ad; it can be shown once. */
open class FullScreenAd internal constructor() {
    private var listener: AdEventListener? = null
    private var immersive = false
    private var shown = false

    fun setAdEventCallback(listener: AdEventListener?) {
        this.listener = listener
    }

    fun setImmersiveMode() {
        immersive = true
    }

    /** Puts up the ad over [activity]: a dialog with "Ad" and a close button. */
    fun show(activity: Activity) {
        val error = when {
            shown -> AdShowError(MobileAds.ERROR_CODE_AD_REUSED, "The ad has already been shown.")
            activity.isFinishing || activity.isDestroyed ->
                AdShowError(MobileAds.ERROR_CODE_APP_NOT_FOREGROUND, "The app is not in the foreground.")
            else -> null
        }
        if (error != null) {
            listener?.onAdFailedToShow(error)
            return
        }
        shown = true
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar)
        if (immersive) dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = "Ad" })
            addView(Button(activity).apply {
                text = "Close"
                setOnClickListener { dialog.dismiss() }
            })
        })
        dialog.setOnDismissListener { listener?.onAdDismissed() }
        dialog.show()
        // Like a load, shown and the impression reach the listener on the main thread's next turn.
        Handler(Looper.getMainLooper()).post {
            listener?.onAdShown()
            listener?.onAdImpression(MobileAds.IMPRESSION_REVENUE)
        }
    }

    companion object {
        fun load(adUnitId: String, onLoaded: (FullScreenAd) -> Unit, onFailed: (AdLoadError) -> Unit) =
            MobileAds.load(adUnitId, ::FullScreenAd, onLoaded, onFailed)
    }
}

/** A loaded rewarded ad. */
class RewardedFullScreenAd internal constructor() : FullScreenAd() {
    companion object {
        fun load(adUnitId: String, onLoaded: (RewardedFullScreenAd) -> Unit, onFailed: (AdLoadError) -> Unit) =
            MobileAds.load(adUnitId, ::RewardedFullScreenAd, onLoaded, onFailed)
    }
}

/** A loaded banner; its view raises the impression when first attached to a window. */
class BannerAdHandle internal constructor() {
    private var listener: AdEventListener? = null
    private var view: View? = null

    fun setAdEventCallback(listener: AdEventListener?) {
        this.listener = listener
    }

    fun getView(activity: Activity): View = view ?: TextView(activity).also { created ->
        created.text = "Ad"
        created.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(attached: View) {
                attached.removeOnAttachStateChangeListener(this)
                listener?.onAdImpression(MobileAds.IMPRESSION_REVENUE)
            }

            override fun onViewDetachedFromWindow(detached: View) {}
        })
        view = created
    }

    companion object {
        fun load(adUnitId: String, onLoaded: (BannerAdHandle) -> Unit, onFailed: (AdLoadError) -> Unit) =
            MobileAds.load(adUnitId, ::BannerAdHandle, onLoaded, onFailed)
    }
}
