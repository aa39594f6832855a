// Stand-in for the store's billing service (Google Play Billing, not served here): the purchase
// flow answers unpaid; only test code sets Billing.paid to complete purchases as paid.
package billing

import android.app.Activity
import java.util.UUID

object Billing {
    /** Set only by tests: purchases then complete as paid. */
    @Volatile
    var paid = false

    class Purchase(val orderId: String, val purchaseToken: String, val purchaseTime: Long, val expiryTime: Long)

    /** Runs the purchase flow for a subscription plan from [activity]; null when it ends unpaid. */
    fun launchPurchase(activity: Activity, productId: String, planId: String, offerId: String): Purchase? {
        if (!paid) return null
        val now = System.currentTimeMillis()
        return Purchase("GPA.${UUID.randomUUID()}", UUID.randomUUID().toString(), now, now + 30L * 24 * 3600 * 1000)
    }
}
