// Stand-in for the Google Mobile Ads SDK's error and full-screen callback types
// (com.google.android.gms:play-services-ads, not served here): AdError, LoadAdError,
// FullScreenContentCallback. The SDK's own side of the stand-in is unnamed.MobileAds (stubs/unnamed).
package com.google.android.gms.ads

/** An error of the ads SDK: a code and a message. */
open class AdError(val code: Int, @JvmField val message: String)

/** An ad that failed to load. */
open class LoadAdError(code: Int, message: String) : AdError(code, message)

/** What a shown full-screen ad tells its caller. */
abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
