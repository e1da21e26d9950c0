/*
 * A ReceiptHistoryListener is made per lookup with the manager, the sku and a callback. The
 * billing client calls onPurchaseHistoryResponse, which passes exactly one result to the callback
 * and then clears the manager's receipt-check flag.
 */
package com.renratia.lifeshop.iap

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.renratia.lifeshop.model.GooglePayload
import org.json.JSONObject

/**
 * Looks up the receipt of an already owned sku in the Google Play purchase history, hands it on as
 * an ALREADY_OWNED PurchaseSuccess (or a PurchaseFailed) and ends the manager's wait.
 */
internal class ReceiptHistoryListener(
    private val manager: GoogleIAPManager,
    private val sku: String,
    private val onResult: (PurchaseResult) -> Unit
) : PurchaseHistoryResponseListener {

    override fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?) {
        // Takes the first history record for this sku. A null list or no match leaves record null,
        // which leads to the failure branch.
        val record = purchaseHistoryRecordList?.firstOrNull { it.sku == sku }
        onResult(
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && record != null) {
                PurchaseSuccess(
                    PurchaseResponseCodes.ALREADY_OWNED, manager.storeName,
                    PurchaseData(
                        orderId = JSONObject(record.originalJson).optString("orderId"),
                        productId = record.sku,
                        purchaseTime = record.purchaseTime,
                        purchaseToken = record.purchaseToken,
                        purchaseState = PurchaseState.PURCHASED,
                        packageName = JSONObject(record.originalJson).optString("packageName"),
                        developerPayload = record.developerPayload ?: "",
                        original = record.originalJson,
                        payload = GooglePayload(json = record.originalJson, signature = record.signature),
                        fulfilled = false
                    )
                )
            } else {
                // The failure still carries ALREADY_OWNED, so the receiver can tell this case
                // apart from an ordinary failed purchase.
                PurchaseFailed(PurchaseResponseCodes.ALREADY_OWNED, manager.storeName, "No receipt in purchase history for $sku")
            }
        )
        // Cleared after onResult returns, so the callback still runs while the manager considers
        // the check in progress.
        manager.isDoublecheckingReceiptWithServer.set(false)
    }
}
