/*
 * Gives Google Play's billing client one shared acknowledgement callback. It writes only the
 * response code and debug message to the debug log and changes no purchase state.
 */
package com.renratia.lifeshop.iap

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.renratia.lifeshop.utils.logDebug

/**
 * Logs Google Play's answer to acknowledging a fulfilled purchase.
 */
internal object FulfillPurchaseAcknowledgeListener : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        logDebug("FulfillPurchaseAcknowledgeListener", "onAcknowledgePurchaseResponse(${billingResult.responseCode}, ${billingResult.debugMessage})")
    }
}
