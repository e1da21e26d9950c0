// Stand-in for the Google Play Billing Library 2.x types (com.android.billingclient.api), which are not
// served: results, purchases, SKU details, request params and listeners, with just the members the
// callers use. Purchases, history records and SKU details read their fields from their JSON.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * Carries billing results and wraps each purchase, history record and SKU detail around its JSON,
 * reading each field from it on every access. The builders copy the SKU list and refuse to build
 * without SKU details or a purchase token.
 */
class BillingResult(val responseCode: Int, val debugMessage: String)

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String get() = json.optString("orderId")
    val packageName: String get() = json.optString("packageName")
    val sku: String get() = json.optString("productId")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val developerPayload: String? get() = json.optString("developerPayload", null)
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")
    // The JSON holds 0 for purchased and 4 for pending.
    val purchaseState: Int get() = when (json.optInt("purchaseState")) { 0 -> PurchaseState.PURCHASED; 4 -> PurchaseState.PENDING; else -> PurchaseState.UNSPECIFIED_STATE }

    override fun toString() = "Purchase. Json: $originalJson"

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>) {
        val responseCode: Int get() = billingResult.responseCode
    }
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val developerPayload: String? get() = json.optString("developerPayload", null)
}

/**
 * This stub reads the keys sku, priceMicros and currency, but the Play Billing Library reads
 * productId, price_amount_micros and price_currency_code, so real store JSON gives empty values
 * here.
 */
class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("sku")
    val title: String get() = json.optString("title")
    val description: String get() = json.optString("description")
    val price: String get() = json.optString("price")
    val priceAmountMicros: Long get() = json.optLong("priceMicros")
    val priceCurrencyCode: String get() = json.optString("currency")

    override fun toString() = "SkuDetails: $originalJson"
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skusList: List<String>) = apply { skus = ArrayList(skusList) }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails ?: throw IllegalArgumentException("SkuDetails must be set"))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token ?: throw IllegalArgumentException("Purchase token must be set"))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
