package unnamed

import com.google.android.gms.ads.LoadAdError

/** What a full-screen ad manager's load() tells its caller: loaded, or failed for good. */
abstract class InterstitialAdLoadCallback {
    open fun onLoad() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}
