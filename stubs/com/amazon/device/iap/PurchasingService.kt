// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap.PurchasingService and
// PurchasingListener), which is not served: a plain local store with just the members
// AmazonIAPManager calls. It lists the products of the catalogue file stubs/billing-catalogue.json
// (on the classpath) and answers UNPAID: no purchase succeeds
// and nothing is owned, unless a test's own call (setPaidForTest / setOwnedForTest) says so. Every
// answer reaches the listener later, on the main thread, as with the real service.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import java.util.Date
import org.json.JSONObject

interface PurchasingListener {
    fun onUserDataResponse(response: UserDataResponse)
    fun onProductDataResponse(response: ProductDataResponse)
    fun onPurchaseResponse(response: PurchaseResponse)
    fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse)
}

object PurchasingService {
    /**
     * Fixed true here; the real flag says whether the app runs under the sandbox tester.
     */
    @JvmField
    val IS_SANDBOX_MODE = true

    private var listener: PurchasingListener? = null
    private val paidSkus = mutableSetOf<String>()
    private val owned = linkedMapOf<String, Receipt>()

    @JvmStatic
    fun registerListener(context: Context, listener: PurchasingListener) {
        this.listener = listener
    }

    @JvmStatic
    fun getUserData(): RequestId = answer { it.onUserDataResponse(UserDataResponse(UserData(catalogue().optString("marketplace"), "standin-user"))) }

    @JvmStatic
    fun getPurchaseUpdates(reset: Boolean): RequestId =
        answer { it.onPurchaseUpdatesResponse(PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, owned.values.toList(), false)) }

    @JvmStatic
    fun getProductData(skus: Set<String>): RequestId {
        val products = catalogue().getJSONArray("products")
        val data = (0 until products.length()).map { products.getJSONObject(it) }.filter { it.optString("sku") in skus }
            .associate { it.optString("sku") to Product(it.optString("sku"), it.optString("description"), it.optString("price"), it.optString("title"), "") }
        return answer { it.onProductDataResponse(ProductDataResponse(data)) }
    }

    @JvmStatic
    fun purchase(sku: String): RequestId {
        val receipt = owned[sku]
        val paid = paidSkus.remove(sku)
        return answer {
            it.onPurchaseResponse(when {
                receipt != null -> PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, receipt)
                paid -> PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, newReceipt(sku).also { r -> owned[sku] = r })
                else -> PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null)
            })
        }
    }

    /**
     * Does nothing here; the real call reports the receipt's fulfillment to Amazon.
     */
    @JvmStatic
    fun notifyFulfillment(receiptId: String, fulfillmentResult: FulfillmentResult) {
    }

    /** Test-only: the next purchase of the sku is paid and succeeds. */
    @JvmStatic
    fun setPaidForTest(sku: String) {
        paidSkus.add(sku)
    }

    /** Test-only: the sku counts as bought earlier. */
    @JvmStatic
    fun setOwnedForTest(sku: String) {
        owned[sku] = newReceipt(sku)
    }

    /** Test-only: forgets paid and owned skus. */
    @JvmStatic
    fun resetForTest() {
        paidSkus.clear()
        owned.clear()
    }

    private fun answer(deliver: (PurchasingListener) -> Unit): RequestId {
        val id = RequestId()
        Handler(Looper.getMainLooper()).post { listener?.let(deliver) }
        return id
    }

    private fun newReceipt(sku: String) = Receipt("standin-receipt-$sku-${System.currentTimeMillis()}", sku, Date(), false)

    private fun catalogue(): JSONObject {
        val text = PurchasingService::class.java.getResource("/billing-catalogue.json")?.readText()
        return JSONObject(text ?: "{\"products\":[]}")
    }
}
