/*
 * Turns Amazon's callback-based PurchasingService into suspend calls. Each request stores the
 * RequestId it gets back in a field. The matching PurchasingListener callback fills in a result
 * field and, in most cases, clears that id. Meanwhile the suspend method checks the field every 30
 * ms and returns once the id is null, or after TIMEOUT where that limit applies. One shared
 * instance comes from getInstance, and storeBus lifecycle events from onLifecycleEvent drive
 * shouldCancel, reset the fields on destroy and issue new requests on resume.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.AmazonPayload
import com.renratia.lifeshop.model.Payload
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe

class AmazonIAPManager(private val app: Application) : IAPProductManager, PurchasingListener {

    override val storeName: String = "AmazonApps"

    // User Data for the customer. Its market is used when parsing product prices.
    private var userData: UserData? = null
    private var userdataRequestId: RequestId? = null

    private var purchaseResponseRequestId: RequestId? = null
    private var purchaseResult: PurchaseResult? = null
    private var purchaseUpdateRequestId: RequestId? = null
    private var purchaseUpdates = mutableListOf<PurchaseData>()

    private var productDataRequestId: RequestId? = null
    private var productData: List<IAPProductInfo>? = null

    /**
     * Copied into the PurchaseData built by onPurchaseResponse; receipts from purchase updates get
     * an empty string instead.
     */
    var devPayload: String = ""

    /**
     * True from onDestroy until the next onCreate; while it is set, every listener callback drops
     * its response.
     */
    var shouldCancel: Boolean = false

    private var initialized = false

    /**
     * Called only from getInstance inside its synchronized block. It registers the listener before
     * the first getUserData request, and subscribes to storeBus so lifecycle events reach
     * onLifecycleEvent.
     */
    private fun init(context: Context) {
        if (initialized) return
        PurchasingService.registerListener(context, this)
        userdataRequestId = PurchasingService.getUserData()
        if (!storeBus.isRegistered(this)) {
            storeBus.register(this)
        }
    }

    companion object {
        /**
         * Volatile so the unlocked first read in getInstance sees an instance that another thread
         * finished constructing.
         */
        @Volatile
        private var instance: AmazonIAPManager? = null

        /**
         * Milliseconds, compared against System.currentTimeMillis, so the polling loops give up
         * after 12 seconds.
         */
        private const val TIMEOUT = 12000
        private val TAG = AmazonIAPManager::class.java.simpleName

        private const val KEY_HISTORY = "history"

        /**
         * Double-checked locking: the fast path skips the lock once an instance exists, and the
         * second check inside synchronized makes sure construction and init run only once.
         */
        fun getInstance(app: Application): AmazonIAPManager {
            return instance ?: synchronized(this) {
                instance ?: AmazonIAPManager(app).also {
                    it.init(app)
                    instance = it
                }
            }
        }
    }

    private suspend fun waitForUserDataInit() {
        // Request user data
        if (userData == null && userdataRequestId == null) {
            userdataRequestId = PurchasingService.getUserData()
        }

        val startTestTime = System.currentTimeMillis()

        // If userData already exists and no request is pending, nothing was issued, so there is
        // nothing to wait for.
        if (userdataRequestId == null) {
            userdataRequestId = null
            return
        }

        delay(30)
        while (true) {
            // Check we do not run than for a too long period of time
            if (System.currentTimeMillis() > (startTestTime + TIMEOUT)) {
                userdataRequestId = null

                logWarning(TAG, "Failed to fetch UserData. Request timed out....")
            }

            if (userdataRequestId == null) {
                userdataRequestId = null
                return
            }
            delay(30)
        }
    }

    /**
     * A request already in flight, for example one started by onResume, is reused rather than
     * duplicated; the list is reset only when a fresh request starts. Passing false asks Amazon
     * for changes since the last sync instead of the full history. Example: pages of 3 and 2
     * non-canceled receipts are appended by onPurchaseUpdatesResponse, the second page clears the
     * id, and this method returns 5 items.
     */
    override suspend fun getPurchaseUpdates(): List<PurchaseData> {
        if (purchaseUpdateRequestId == null) {
            purchaseUpdates = mutableListOf()
            purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false)
        }

        val startTestTime = System.currentTimeMillis()

        do {
            if (purchaseUpdateRequestId == null) {
                purchaseUpdateRequestId = null
                return purchaseUpdates
            }

            // check we don't run too long
            delay(30)
        } while (System.currentTimeMillis() <= (startTestTime + TIMEOUT))

        purchaseUpdateRequestId = null
        logWarning(TAG, "Failed to fetch Purchase Update Request. Request timed out....")
        // On timeout, any pages that did arrive are not returned.
        return emptyList()
    }

    /**
     * When a request is already pending, the given skus are ignored and that request's result is
     * returned.
     */
    override suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo> {
        if (productDataRequestId == null) {
            productData = null
            productDataRequestId = PurchasingService.getProductData(skus.toSet())
        }

        val startTestTime = System.currentTimeMillis()

        do {
            // Non-null productData signals that the callback has arrived. A null id with null
            // productData, as after a dropped or cleared request, yields an empty list.
            if (productDataRequestId == null || productData != null) {
                productDataRequestId = null
                return productData ?: emptyList()
            }

            // no busy waiting....
            delay(30)
        } while (System.currentTimeMillis() <= (startTestTime + TIMEOUT))

        productDataRequestId = null
        logWarning(TAG, "Timed out while fetching ProductInfo")
        return emptyList()
    }

    /**
     * The activity argument is unused. The loop ends only when onPurchaseResponse or onDestroy
     * clears the id.
     */
    override suspend fun requestPurchase(sku: String, activity: Activity?): PurchaseResult {
        if (purchaseResponseRequestId == null) {
            purchaseResult = null
            purchaseResponseRequestId = PurchasingService.purchase(sku)
        }

        while (purchaseResponseRequestId != null) {
            delay(30)
        }

        // After onDestroy, purchaseResult is null, so the caller gets a TIMED_OUT failure.
        return purchaseResult
            ?: PurchaseFailed(PurchaseResponseCodes.TIMED_OUT, storeName, "PurchaseResult was null...")
    }

    /**
     * Reports to Amazon whether the item was delivered: FULFILLED when success is true,
     * UNAVAILABLE otherwise.
     */
    override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
        if (success) {
            PurchasingService.notifyFulfillment(purchaseData.orderId, FulfillmentResult.FULFILLED)
        } else if (!success) {
            PurchasingService.notifyFulfillment(purchaseData.orderId, FulfillmentResult.UNAVAILABLE)
        }
    }

    override val isIapEnabled: Boolean = true

    override fun onProductDataResponse(response: ProductDataResponse) {
        // Also clears the id so a waiting getProductInfo returns an empty list instead of polling
        // until the timeout.
        if (shouldCancel || productDataRequestId == null) {
            productDataRequestId = null
            return
        }

        productData = response.productData.values.map {
            IAPProductInfo(
                it.sku,
                it.description,
                parseAmazonPrice(userData?.market ?: "", it.price),
                it.title,
                it.smallIconUrl
            )
        }
        // Cleared after productData is set, so the polling loop never sees a finished request
        // without its data.
        productDataRequestId = null
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        if (shouldCancel || purchaseResponseRequestId == null) {
            purchaseResponseRequestId = null
            return
        }

        // SUCCESSFUL and ALREADY_PURCHASED both carry the receipt, differing only in code (SUCCESS
        // vs ALREADY_OWNED). INVALID_SKU and NOT_SUPPORTED both map to INVALID_PURCHASE, and
        // FAILED or any other status maps to FAILED.
        purchaseResult = when (response.requestStatus) {

            PurchaseResponse.RequestStatus.SUCCESSFUL -> PurchaseSuccess(
                PurchaseResponseCodes.SUCCESS,
                storeName,
                PurchaseData(
                    response.receipt.receiptId,
                    response.receipt.sku,
                    response.receipt.purchaseDate.time,
                    "",
                    receiptState(response.receipt),
                    response.receipt.sku,
                    devPayload,
                    response.receipt.toJSON().toString(2),
                    AmazonPayload(
                        response.receipt.receiptId,
                        userData?.userId.orEmpty(),
                        PurchasingService.IS_SANDBOX_MODE
                    ),
                    false
                )
            )

            PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> PurchaseSuccess(
                PurchaseResponseCodes.ALREADY_OWNED,
                storeName,
                PurchaseData(
                    response.receipt.receiptId,
                    response.receipt.sku,
                    response.receipt.purchaseDate.time,
                    "",
                    receiptState(response.receipt),
                    response.receipt.sku,
                    devPayload,
                    response.receipt.toJSON().toString(2),
                    AmazonPayload(
                        response.receipt.receiptId,
                        userData?.userId.orEmpty(),
                        PurchasingService.IS_SANDBOX_MODE
                    ),
                    false
                )
            )

            PurchaseResponse.RequestStatus.FAILED -> PurchaseFailed(
                PurchaseResponseCodes.FAILED,
                storeName,
                "Failed"
            )

            PurchaseResponse.RequestStatus.INVALID_SKU -> PurchaseFailed(
                PurchaseResponseCodes.INVALID_PURCHASE,
                storeName,
                "Invalid Purchase"
            )

            PurchaseResponse.RequestStatus.NOT_SUPPORTED -> PurchaseFailed(
                PurchaseResponseCodes.INVALID_PURCHASE,
                storeName,
                "Not Supported"
            )

            else -> PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Unknown reason")
        }

        // Cleared last so requestPurchase only leaves its loop once purchaseResult is in place.
        purchaseResponseRequestId = null
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        if (shouldCancel || purchaseUpdateRequestId == null) {
            // Unlike the other callbacks, this leaves purchaseUpdateRequestId as it is; onDestroy
            // clears it when it sets shouldCancel.
            return
        }

        when (response.requestStatus) {
            PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                // Canceled receipts are filtered out, so receiptState yields PURCHASED for every
                // item here; the final true sets these apart from the false used for direct
                // purchase responses.
                val receipts = response.receipts.filter { !it.isCanceled }.map { receipt ->
                    PurchaseData(
                        receipt.receiptId,
                        receipt.sku,
                        receipt.purchaseDate.time,
                        "",
                        receiptState(receipt),
                        receipt.sku,
                        "",
                        receipt.toJSON().toString(2),
                        AmazonPayload(
                            receipt.receiptId,
                            userData?.userId.orEmpty(),
                            PurchasingService.IS_SANDBOX_MODE
                        ),
                        true
                    )
                }.toMutableList()

                purchaseUpdates.addAll(receipts)

                if (response.hasMore()) {
                    // Another page is pending: the new id replaces the old one, so
                    // getPurchaseUpdates keeps waiting and later pages append to the same list.
                    purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false)
                } else {
                    purchaseUpdateRequestId = null
                }
            }

            else -> purchaseUpdateRequestId = null
        }
    }

    /**
     * Stores the marketplace, used for price parsing, and the userId, used in each AmazonPayload.
     * Once userData is set, onResume and waitForUserDataInit no longer request it.
     */
    override fun onUserDataResponse(response: UserDataResponse) {
        logDebug(TAG, "onUserDataResponse($response)")

        if (shouldCancel || userdataRequestId == null) {
            return
        }

        logDebug(
            TAG,
            "onUserDataResponse() -> market: ${response.userData.marketplace}, id: ${response.userData.userId}"
        )

        userData = UserData(
            market = response.userData.marketplace,
            userId = response.userData.userId
        )
    }

    /**
     * Maps the receipt's canceled flag to the store-neutral PurchaseState.
     */
    private fun receiptState(p: Receipt): PurchaseState =
        if (p.isCanceled) PurchaseState.CANCELED else PurchaseState.PURCHASED

    /**
     * Delivered through storeBus, which init subscribes this instance to; states other than these
     * four are ignored.
     */
    @Subscribe
    fun onLifecycleEvent(event: LifeCycleEvent) {
        when (event.state) {
            LifeCycleState.ON_CREATE -> onCreate()
            LifeCycleState.ON_PAUSE -> onPause()
            LifeCycleState.ON_RESUME -> onResume()
            LifeCycleState.ON_DESTROY -> onDestroy()
            else -> {
            }
        }
    }

    private fun onCreate() {
        logDebug(TAG, "onCreate()")
        // Re-enables the callbacks that a previous onDestroy switched off.
        shouldCancel = false
    }

    private fun onPause() {
        logDebug(TAG, "onPause()")
    }

    private fun onResume() {
        logDebug(TAG, "onResume()")

        // on resume, refresh user data and purchase updates again
        if (userData == null && userdataRequestId == null) {
            userdataRequestId = PurchasingService.getUserData()
        }

        // Starts a purchase-updates sync that a later getPurchaseUpdates call picks up instead of
        // issuing its own.
        if (purchaseUpdateRequestId == null) {
            purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false)
        }
    }

    /**
     * Clearing every request id releases any suspended waiter. requestPurchase returns TIMED_OUT,
     * getProductInfo returns an empty list, and getPurchaseUpdates returns the freshly emptied
     * list. userData is kept.
     */
    private fun onDestroy() {
        logDebug(TAG, "onDestroy()")
        shouldCancel = true

        productData = null
        purchaseUpdates = mutableListOf()
        purchaseResult = null
        userdataRequestId = null
        purchaseUpdateRequestId = null
        productDataRequestId = null
        purchaseResponseRequestId = null
    }
}
