// Stand-in for Google Play Billing Library 2.x (com.android.billingclient.api.BillingClient), which is
// not served: a plain local store with just the members GoogleIAPManager calls. It lists the products
// of the catalogue file stubs/billing-catalogue.json (on the classpath) and answers UNPAID: no
// purchase succeeds and nothing is owned, unless a test's own call
// (setPaidForTest / setOwnedForTest) says so. Results reach the listeners as the real client sends
// them: purchase results later, on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun setChildDirected(childDirected: Int) = this
        fun setUnderAgeOfConsent(underAgeOfConsent: Int) = this
        /**
         * This stub's build never checks that pending purchases were enabled, while Play Billing
         * 2.x's build throws without it.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(context, listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    var isReady = false
        private set

    /**
     * Here setup finishes at once, inside this call. The library binds to the Play service and
     * reports setup later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK, ""), owned.values.toList())

    /**
     * The listener runs before this returns, unlike the library, which answers later. The same
     * holds here for purchase history and acknowledgement.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = catalogue().filter { it.sku in params.skusList }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), details.toMutableList())
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        if (owned.containsKey(sku)) {
            return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.")
        }
        val paid = paidSkus.remove(sku)
        Handler(Looper.getMainLooper()).post {
            if (paid) {
                val purchase = newPurchase(context.packageName, sku)
                owned[sku] = purchase
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), mutableListOf(purchase))
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.ERROR, "Payment not completed (billing stand-in)."), null)
            }
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val records = owned.values.map { PurchaseHistoryRecord(it.originalJson, it.signature) }
        listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK, ""), records.toMutableList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = owned.values.firstOrNull { it.purchaseToken == params.purchaseToken }
        if (purchase == null) {
            listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown purchase token."))
            return
        }
        owned[purchase.sku] = Purchase(JSONObject(purchase.originalJson).put("acknowledged", true).toString(), purchase.signature)
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK, ""))
    }

    companion object {
        private val paidSkus = mutableSetOf<String>()
        private val owned = linkedMapOf<String, Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** Test-only: the next purchase of the sku is paid and succeeds. */
        @JvmStatic
        fun setPaidForTest(sku: String) {
            paidSkus.add(sku)
        }

        /** Test-only: the sku counts as bought earlier (an unacknowledged purchase). */
        @JvmStatic
        fun setOwnedForTest(context: Context, sku: String) {
            owned[sku] = newPurchase(context.packageName, sku)
        }

        /** Test-only: forgets paid and owned skus. */
        @JvmStatic
        fun resetForTest() {
            paidSkus.clear()
            owned.clear()
        }

        private fun newPurchase(packageName: String, sku: String): Purchase {
            val time = System.currentTimeMillis()
            val json = JSONObject()
                .put("orderId", "GPA.STANDIN-$time-${owned.size}")
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", time)
                .put("purchaseState", 0)
                .put("purchaseToken", "token-$sku-$time")
                .put("acknowledged", false)
            // Every purchase from this stub has an empty signature, whereas Play signs each
            // purchase's JSON.
            return Purchase(json.toString(), "")
        }

        private fun catalogue(): List<SkuDetails> {
            val text = BillingClient::class.java.getResource("/billing-catalogue.json")?.readText() ?: return emptyList()
            val products = JSONObject(text).getJSONArray("products")
            return (0 until products.length()).map { SkuDetails(products.getJSONObject(it).toString()) }
        }
    }
}
