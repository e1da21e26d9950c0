// Stand-in for the Amazon In-App Purchasing API's model classes (com.amazon.device.iap.model), which
// are not served: just the members AmazonIAPManager and the PurchasingService stand-in use.
package com.amazon.device.iap.model

import java.util.Date
import java.util.UUID
import org.json.JSONObject

class RequestId {
    private val id = UUID.randomUUID().toString()
    override fun toString() = id
}

enum class FulfillmentResult { FULFILLED, UNAVAILABLE }

class Product(val sku: String, val description: String, val price: String, val title: String, val smallIconUrl: String)

class ProductDataResponse(val productData: Map<String, Product>)

class Receipt(val receiptId: String, val sku: String, val purchaseDate: Date, val isCanceled: Boolean) {
    /**
     * This stub has no cancel date, so a cancelled receipt reports its purchase time as
     * cancelDate. Amazon's Receipt carries its own cancel date.
     */
    fun toJSON(): JSONObject = JSONObject()
        .put("receiptId", receiptId)
        .put("sku", sku)
        .put("purchaseDate", purchaseDate.time)
        .put("cancelDate", if (isCanceled) purchaseDate.time else JSONObject.NULL)
}

class PurchaseUpdatesResponse(val requestStatus: RequestStatus, val receipts: List<Receipt>, private val hasMore: Boolean) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    fun hasMore() = hasMore
}

class UserData(val marketplace: String, val userId: String)

class UserDataResponse(val userData: UserData)
