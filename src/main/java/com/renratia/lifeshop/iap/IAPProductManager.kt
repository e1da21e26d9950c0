package com.renratia.lifeshop.iap

import android.app.Activity
import androidx.lifecycle.LifecycleObserver

/**
 * Store abstraction; observing the lifecycle lets implementations react to host lifecycle events.
 */
interface IAPProductManager : LifecycleObserver {
  /**
   * Queries the store with given SKU list returning a list of IAPProductInfo
   */
  suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo>

  /**
   * Requests an in app product purchase
   */
  suspend fun requestPurchase(sku: String, activity: Activity? = null): PurchaseResult

  /**
   * Notifies the store about the outcome of fulfilling a purchase
   */
  suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean)

  /**
   * Retrieves the user's purchases
   */
  suspend fun getPurchaseUpdates(): List<PurchaseData>

  /**
   * Name of the store
   */
  val storeName: String

  /**
   * Allows checking whether IAP is enabled for the given platform
   */
  val isIapEnabled: Boolean
}
