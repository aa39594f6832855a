/*
 * Runs a subscription purchase for one product, plan and offer, then reports the outcome to the
 * web app interface. The five identifiers are packed into a JSON payload that serves as analytics
 * parameters for either outcome. On success the purchase result is applied and posted as a
 * subscribe event. On failure the error is logged and sent as a subscribe error event.
 */
package com.zaldeno.core.webapp

import org.json.JSONObject
import unnamed.PurchaseHost
import unnamed.SubscriptionManager

class SubscribeLambda(
    private val productId: String,
    private val planId: String,
    private val offerId: String,
    private val paywallId: String,
    private val variantId: String,
    private val host: PurchaseHost,
    private val webAppInterface: WebAppInterface,
) {

    suspend operator fun invoke() {
        // This is built before the call, so both outcome branches report the same analytics
        // parameters.
        val subscribePayload = JSONObject()
            .put("product_id", productId)
            .put("plan_id", planId)
            .put("offer_id", offerId)
            .put("paywall_id", paywallId)
            .put("variant_id", variantId)

        SubscriptionManager.subscribe(host, productId, planId, offerId, paywallId, variantId)
            .onSuccess { result ->
                webAppInterface.applySubscription(json = result, analyticsParams = subscribePayload)
                webAppInterface.postEvent(
                    what = "subscribe",
                    data = result.toString()
                )
            }
            .onFailure { error ->
                webAppInterface.logSubscribeError(throwable = error, analyticsParams = subscribePayload)
                webAppInterface.sendErrorEvent(
                    what = "subscribe",
                    ex = error
                )
            }
    }
}
