package com.renratia.lifeshop.iap

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.renratia.lifeshop.utils.logDebug

/**
 * Receives the SKU details Google Play returns for GoogleIAPManager.getProductInfo: keeps them for
 * the purchase flow, maps them to IAPProductInfo and ends the manager's wait.
 */
internal class ProductInfoListener(private val manager: GoogleIAPManager) : SkuDetailsResponseListener {

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        logDebug("ProductInfoListener", "onSkuDetailsResponse(${billingResult.responseCode}, $skuDetailsList)")
        // On any other code, or a null list, the previous skuDetails and productData are kept
        // unchanged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            manager.skuDetails = skuDetailsList
            manager.productData = skuDetailsList.map {
                // The price is kept in micros: 0.99 in the store's currency is 990000.
                IAPProductInfo(it.sku, it.description, Price(it.priceAmountMicros, it.priceCurrencyCode, it.price), it.title)
            }
        }
        // Cleared on every outcome, failures included, so the manager's wait always ends.
        manager.gettingProductInfo.set(false)
    }
}
