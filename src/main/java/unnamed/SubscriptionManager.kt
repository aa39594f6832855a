package unnamed

import billing.Billing
import com.zaldeno.core.workers.PurchaseEventRetryWorker
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Buys a subscription plan through the store's billing service. */
object SubscriptionManager {

    /**
     * Runs the purchase; a paid one yields the entitlement ("is_entitled", "entitled_valid_until")
     * and is recorded as a purchase event for the backend, sent by the retry worker.
     */
    suspend fun subscribe(
        host: PurchaseHost,
        productId: String,
        planId: String,
        offerId: String,
        paywallId: String,
        variantId: String,
    ): Result<JSONObject> = runCatching {
        val activity = host.purchaseActivity
        val purchase = Billing.launchPurchase(activity, productId, planId, offerId)
            ?: throw IllegalStateException("Purchase of $productId not completed: unpaid")
        val until = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(purchase.expiryTime))
        val result = JSONObject()
            .put("product_id", productId)
            .put("plan_id", planId)
            .put("offer_id", offerId)
            .put("order_id", purchase.orderId)
            .put("purchase_token", purchase.purchaseToken)
            .put("is_entitled", true)
            .put("entitled_valid_until", until)
        AdLogger.info("Purchase of $productId paid: ${purchase.orderId}")
        Subscription.addEvent(
            activity,
            JSONObject(result.toString())
                .put("paywall_id", paywallId)
                .put("variant_id", variantId)
                .put("purchase_time", purchase.purchaseTime)
        )
        PurchaseEventRetryWorker.scheduleRetryWork(activity)
        result
    }
}
