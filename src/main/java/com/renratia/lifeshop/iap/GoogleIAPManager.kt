/*
 * Wraps the Play Billing client as a single IAPProductManager that turns the library's
 * callback-driven API into suspend calls returning PurchaseData, IAPProductInfo and PurchaseResult
 * values. Each request marks an AtomicBoolean as in flight and starts a billing call. Then
 * waitForIt polls that flag until a listener callback clears it or, for most waits, until TIMEOUT
 * runs out. Results pass back through the shared fields purchaseUpdates, productData and
 * purchaseResult. getInstance must be used first, because billingClient is lateinit and only init
 * builds it, starts the connection and registers for lifecycle events. A caller that finds a
 * request's flag already set starts no second billing call and reuses what the shared field holds.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.GooglePayload
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe

class GoogleIAPManager(private val app: Application) : IAPProductManager,
    BillingClientStateListener, PurchasesUpdatedListener {

    override val storeName = "GooglePlay"
    /**
     * Set only by a successful setup callback and cleared on disconnect; init returns early while
     * it is set.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * True while a connection started by reconnect awaits its setup callback; both connection
     * callbacks clear it, which releases the wait in reconnect.
     */
    private val isConnecting = AtomicBoolean(false)
    private lateinit var billingClient: BillingClient
    /**
     * Last mapped result of a purchase query, or of an update delivered outside a purchase flow;
     * null after a failed update, so callers then get an empty list.
     */
    private var purchaseUpdates: List<PurchaseData>? = null
    /**
     * Outcome of the current purchase flow, written by handlePurchaseResponse or
     * onPurchasesUpdated and read by requestPurchase after its wait; reset to null at the start of
     * each flow.
     */
    private var purchaseResult: PurchaseResult? = null
    /**
     * Sku of the flow in progress, used to pick the matching purchase from the callback list;
     * cleared once the callback has been handled.
     */
    private var purchaseRequestSku: String? = null
    /**
     * Source of the SkuDetails needed to launch a flow; requestPurchase fails with NOT_READY when
     * no entry matches the sku.
     */
    internal var skuDetails: List<SkuDetails>? = null
    internal var productData: List<IAPProductInfo>? = null
    /**
     * Set while a product details query is pending; the wait in getProductInfo ends when it is
     * cleared or after TIMEOUT.
     */
    internal var gettingProductInfo = AtomicBoolean(false)
    /**
     * Guards getPurchaseUpdates so one query runs at a time; a second caller skips the query and
     * gets the last stored list.
     */
    private val requestingPurchaseUpdates = AtomicBoolean(false)
    /**
     * Set only after launchBillingFlow returns OK, and cleared in onPurchasesUpdated or onDestroy;
     * requestPurchase waits on it with no timeout.
     */
    private val requestingPurchase = AtomicBoolean(false)
    /**
     * Set while a purchase history query runs for doublecheckReceiptWithServer; waited on with the
     * TIMEOUT cap.
     */
    internal var isDoublecheckingReceiptWithServer = AtomicBoolean(false)

    /**
     * Builds the client with this object as purchase listener and pending purchases enabled, and
     * starts connecting without waiting for the setup result.
     */
    private fun init() {
        if (initialized.get()) {
            return
        }
        val billingClientBuilder = BillingClient.newBuilder(app.applicationContext)
            .setListener(this)
            .setChildDirected(1)
            .setUnderAgeOfConsent(1)
            .enablePendingPurchases()

        billingClient = billingClientBuilder.build()
        if (!billingClient.isReady) {
            logDebug(TAG, "Google Play BillingClient: Start connection...")
            billingClient.startConnection(this)
        } else {
            logDebug(TAG,"Google Play BillingClient: is ready!")
        }
        // Registration lets onLifecycleEvent reconnect on ON_CREATE and end pending waits on
        // ON_DESTROY.
        storeBus.register(this)
    }

    companion object {
        private val TAG = GoogleIAPManager::class.java.simpleName
        @Volatile
        private var instance: GoogleIAPManager? = null

        /**
         * Cap in milliseconds for waits with waitOnServer set; with the 30 ms poll in waitForIt
         * that is about 167 checks before the flag is forced off.
         */
        private var TIMEOUT = 5000
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from each building a client. init
         * runs inside apply before the instance is assigned, so no caller gets an unbuilt
         * billingClient. Later calls ignore app.
         */
        fun getInstance(app: Application): GoogleIAPManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = GoogleIAPManager(app)
                            .apply { init() }
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * getAndSet lets only the first caller start a connection; later callers go straight to the
     * wait. If the client is already ready, the flag is cleared at once so the wait returns
     * immediately. The wait ends on a setup callback or after TIMEOUT, so the client may still be
     * unready on return.
     */
    private suspend fun reconnect() {
        if (!isConnecting.getAndSet(true)) {
            if (!billingClient.isReady) {
                billingClient.startConnection(this)
            } else {
                isConnecting.set(false)
            }
        }
        waitForIt(isConnecting, waitOnServer = true)
    }

    /**
     * Runs a synchronous query for one-time products and maps each Purchase to PurchaseData,
     * storing the list in purchaseUpdates. Play states other than PURCHASED or PENDING become
     * UNKNOWN, and fulfilled mirrors whether Play already has the purchase acknowledged. If a
     * query is already in progress, this call skips the query and returns the stored list.
     */
    override suspend fun getPurchaseUpdates(): List<PurchaseData> {
        if (!requestingPurchaseUpdates.getAndSet(true)) {
            if (!billingClient.isReady) {
                reconnect()
            }
            val purchaseresult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)

            logDebug(TAG, "getPurchaseUpdates() -> Purchaseresult.responseCode: ${purchaseresult.responseCode}, billingresult.responseCode: ${purchaseresult.billingResult.responseCode}, debug message: ${purchaseresult.billingResult.debugMessage}")
            // The list is replaced when either code is OK; the previous list stays only when both
            // are non-OK. Example: a responseCode of OK with a billing result of ERROR still
            // stores the new list.
            if (!(purchaseresult.responseCode != BillingClient.BillingResponseCode.OK && purchaseresult.billingResult.responseCode != BillingClient.BillingResponseCode.OK)) {
              purchaseUpdates = purchaseresult.purchasesList.map {
                  logDebug(TAG, "getPurchaseUpdates() -> purchase: $it")
                  val purchaseState = when (it.purchaseState) {
                      Purchase.PurchaseState.UNSPECIFIED_STATE -> PurchaseState.UNKNOWN
                      Purchase.PurchaseState.PURCHASED -> PurchaseState.PURCHASED
                      Purchase.PurchaseState.PENDING -> PurchaseState.PENDING
                      else -> PurchaseState.UNKNOWN
                  }
                  PurchaseData(
                      orderId = it.orderId,
                      productId = it.sku,
                      purchaseTime = it.purchaseTime,
                      purchaseToken = it.purchaseToken,
                      purchaseState = purchaseState,
                      packageName = it.packageName,
                      developerPayload = it.developerPayload ?: "",
                      original = it.originalJson,
                      payload = GooglePayload(
                          json = it.originalJson,
                          signature = it.signature
                      ),
                      fulfilled = it.isAcknowledged
                  )
              }
            }

            // Cleared here because the query is synchronous; without it every later call would
            // skip the query and return the stale list.
            requestingPurchaseUpdates.set(false)
        }

        logDebug(TAG, "getPurchaseUpdates() -> Done, will return $purchaseUpdates")
        // Empty list when no query has yet stored a list or the last update failed.
        return purchaseUpdates ?: listOf()
    }

    /**
     * Starts an async details query for the given skus and suspends until gettingProductInfo is
     * cleared or TIMEOUT passes. The listener receives this manager, and the result is whatever
     * productData holds when the wait ends. A second caller during a query starts no new one; it
     * waits on the same flag and reads the same field.
     */
    override suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo> {
        if (!gettingProductInfo.getAndSet(true)) {
            if (!billingClient.isReady) {
                logDebug(TAG, "getProductInfo() -> Billing client is not ready, will try to reconnect")
                reconnect()
            } else {
                logDebug(TAG,"getProductInfo() -> Billing client is ready!")
            }
            // Cleared first so a timed-out query cannot return data from an earlier sku list.
            productData = null
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(BillingClient.SkuType.INAPP)
                .build()
            billingClient.querySkuDetailsAsync(params, ProductInfoListener(this@GoogleIAPManager))

        }
        waitForIt(gettingProductInfo)
        return productData ?: listOf()
    }

    /**
     * Launches the Play purchase sheet and suspends until onPurchasesUpdated records an outcome.
     * Guards run in order: readiness, activity, a flow already running, then a matching SkuDetails
     * entry. Each of these returns at once without touching purchaseResult.
     */
    override suspend  fun requestPurchase(sku: String, activity: Activity?): PurchaseResult {
        if (!billingClient.isReady) {
            logWarning(TAG,"requestPurchase($sku) -> Billing client not ready for purchase, will try to reconnect")
            reconnect()
            // reconnect may return on timeout with the client still down, so readiness is checked
            // again.
            if(!billingClient.isReady){
                return PurchaseFailed(PurchaseResponseCodes.NOT_READY, storeName, "BillingClient not ready.")
            }
        }
        if(activity == null){
            return PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Activity was null when launching purchase flow")
        }
        // Rejects a second flow while one waits for its callback; the flag itself is set only
        // after a successful launch below.
        if(requestingPurchase.get()) {
            return PurchaseFailed(
                PurchaseResponseCodes.NOT_READY,
                storeName,
                "Purchase flow already on it's way"
            )
        }

        val skuDetails = this.skuDetails?.firstOrNull { it.sku == sku }
            ?: return PurchaseFailed(PurchaseResponseCodes.NOT_READY, storeName, "No skudetails found for sku")
        // Recorded before launch so the callback can match the purchase against this sku.
        purchaseRequestSku = skuDetails.sku
        purchaseResult = null

        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        val billingResult = billingClient.launchBillingFlow(activity, flowParams)

        // Only OK sets the flag, so for ALREADY_OWNED and every other code the wait below returns
        // at once. Codes other than these two leave purchaseResult null, which turns into
        // TIMED_OUT at the end.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                requestingPurchase.set(true)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchaseResult = PurchaseFailed(
                    errorCode = PurchaseResponseCodes.ALREADY_OWNED,
                    storeName = storeName,
                    message = billingResult.debugMessage,
                    null)
            }
            else -> logWarning(TAG, "launchBillingFlow responsecode looks unhealthy: ${billingResult.responseCode}")
        }

        // No timeout here: the user may stay on the sheet for any time, and only
        // onPurchasesUpdated or onDestroy ends the wait.
        waitForIt(requestingPurchase, waitOnServer = false)
        // If the user already owns the product, we will try to ask for receipt again.
        if(purchaseResult is PurchaseFailed && (purchaseResult as PurchaseFailed).errorCode == PurchaseResponseCodes.ALREADY_OWNED) {
            // Reached for an ALREADY_OWNED failure from the launch or from a callback without a
            // matching purchase. A failed history result is discarded, so the caller still sees
            // the ALREADY_OWNED failure.
            val result = doublecheckReceiptWithServer(sku)

            // Update purchaseResult if we got a success response because the user already owned product
            if (result is PurchaseSuccess) {
                purchaseResult = result
            }
        }

        // Null here means the flow ended without an outcome, for example a launch code other than
        // OK or ALREADY_OWNED, or a wait ended by onDestroy.
        return purchaseResult ?: PurchaseFailed(
            PurchaseResponseCodes.TIMED_OUT,
            storeName,
            "PurchaseResult was null when returning"
        )
    }

    private fun logPurchaseResult(pr: PurchaseResult?): String {
        return when(pr) {
            null -> "null"
            is PurchaseSuccess -> pr.toString()
            is PurchaseFailed -> pr.toString()
        }
    }

    /**
     * Queries the purchase history for one-time products and returns what ReceiptHistoryListener
     * hands back for sku through the lambda. The wait uses TIMEOUT, so no answer within 5000 ms
     * yields FAILED. A caller that finds a history query already running starts none, so its local
     * result stays null and it returns FAILED after the wait.
     */
    private suspend fun doublecheckReceiptWithServer(sku: String): PurchaseResult  {
        if(!billingClient.isReady) {
            reconnect()
        }
        var result:PurchaseResult? = null

        if(!isDoublecheckingReceiptWithServer.getAndSet(true)) {
            billingClient.queryPurchaseHistoryAsync(
                BillingClient.SkuType.INAPP,
                ReceiptHistoryListener(this, sku) { result = it }
            )
        }
        waitForIt(isDoublecheckingReceiptWithServer)

        return result ?: PurchaseFailed(
            PurchaseResponseCodes.FAILED,
            storeName,
            "PurchaseResult was null when checking for "
        )
    }

    /**
     * The acknowledgement call returns before Play answers, and that answer goes to
     * FulfillPurchaseAcknowledgeListener rather than to the caller.
     */
    override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
        // call only in case purchase was successful, and the item was not already acknowledged
        if (success && !purchaseData.fulfilled) {
            val acknowledgePurchaseParam = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseData.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(
                acknowledgePurchaseParam,
                FulfillPurchaseAcknowledgeListener
            )
        }
    }

    override val isIapEnabled: Boolean
        get() = TODO("isIapEnabled is not yet implemented")

    /**
     * Turns the callback of a purchase flow into purchaseResult, using only the purchase whose sku
     * matches purchaseRequestSku. On OK the record is marked PURCHASED whatever its Play state,
     * and OK with no match counts as a failure. ALREADY_OWNED with a match becomes a success that
     * keeps the ALREADY_OWNED code. Without a match it becomes a failure, which makes
     * requestPurchase check the history. Codes other than these three become FAILED with the code
     * and message in the text.
     */
    private  fun handlePurchaseResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        logDebug(TAG,"handlePurchaseResponse([${billingResult.responseCode}, ${billingResult.debugMessage}], $purchases)")
        val itemPurchase = purchases.firstOrNull { it.sku == purchaseRequestSku }

        when(billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchaseResult = if(itemPurchase != null) {
                         PurchaseSuccess(PurchaseResponseCodes.SUCCESS, storeName,
                            PurchaseData(
                                orderId = itemPurchase.orderId,
                                productId = itemPurchase.sku,
                                purchaseTime = itemPurchase.purchaseTime,
                                purchaseToken = itemPurchase.purchaseToken,
                                purchaseState = PurchaseState.PURCHASED,
                                packageName = itemPurchase.packageName,
                                developerPayload = itemPurchase.developerPayload ?: "",
                                original = itemPurchase.originalJson,
                                payload = GooglePayload(
                                    json = itemPurchase.originalJson,
                                    signature = itemPurchase.signature
                                ),
                                fulfilled = itemPurchase.isAcknowledged
                            )
                    )
                }  else PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Illegal state in purchase machine")
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->  {
                purchaseResult = PurchaseFailed(
                    PurchaseResponseCodes.CANCEL,
                    storeName,
                    "User cancelled purchase"
                )
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchaseResult = if(itemPurchase == null) {
                    PurchaseFailed(PurchaseResponseCodes.ALREADY_OWNED, storeName, "User already owns product, failed to find receipt")
                } else {
                    PurchaseSuccess(PurchaseResponseCodes.ALREADY_OWNED, storeName,
                        PurchaseData(
                            orderId = itemPurchase.orderId,
                            productId = itemPurchase.sku,
                            purchaseTime = itemPurchase.purchaseTime,
                            purchaseToken = itemPurchase.purchaseToken,
                            purchaseState = PurchaseState.PURCHASED,
                            packageName = itemPurchase.packageName,
                            developerPayload = itemPurchase.developerPayload ?: "",
                            original = itemPurchase.originalJson,
                            payload = GooglePayload(
                                json = itemPurchase.originalJson,
                                signature = itemPurchase.signature
                            ),
                            fulfilled = itemPurchase.isAcknowledged
                            )
                    )
                }

            }
            else ->  purchaseResult = PurchaseFailed(
                PurchaseResponseCodes.FAILED,
                storeName,
                "Purchase failed. [${billingResult.responseCode}/${billingResult.debugMessage}]"
            )
        }
    }

    /**
     * Maps updates that arrive while no purchase flow is active, in the same way as
     * getPurchaseUpdates. A non-OK code clears the stored list, so the next caller gets an empty
     * list.
     */
    private fun handlePurchasesUpdatedResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        when(billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchaseUpdates = purchases.map {
                    val purchaseState = when (it.purchaseState) {
                        Purchase.PurchaseState.UNSPECIFIED_STATE -> PurchaseState.UNKNOWN
                        Purchase.PurchaseState.PURCHASED -> PurchaseState.PURCHASED
                        Purchase.PurchaseState.PENDING -> PurchaseState.PENDING
                        else -> PurchaseState.UNKNOWN
                    }
                    PurchaseData(
                        orderId = it.orderId,
                        productId = it.sku,
                        purchaseTime = it.purchaseTime,
                        purchaseToken = it.purchaseToken,
                        purchaseState = purchaseState,
                        packageName = it.packageName,
                        developerPayload = it.developerPayload ?: "",
                        original = it.originalJson,
                        payload = GooglePayload(
                            json = it.originalJson,
                            signature = it.signature
                        ),
                        fulfilled = it.isAcknowledged
                    )
                }
            }

            else -> {
                logDebug(TAG, "handlePurchasesUpdatedResponse(${billingResult.responseCode}, ${billingResult.debugMessage}], $purchases)")
                purchaseUpdates = null
            }
        }

    }


    /**
     * Clearing initialized lets init run again, and clearing isConnecting releases any wait in
     * reconnect even though the client is not ready.
     */
    override fun onBillingServiceDisconnected() {
        logDebug(TAG,"Google Play BillingClient.onBillingServiceDisconnected()...")
        isConnecting.set(false)
        initialized.set(false)
    }

    /**
     * Every code clears isConnecting in the also block, so reconnect stops waiting whether setup
     * worked or not. Only OK marks the manager initialized; the other branches only log.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {

        return when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: OK!")
                initialized.set(true)
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT ->
                logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: Service Timeout. ${billingResult.debugMessage}")
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: Feature Not Supported! ${billingResult.debugMessage}")
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: Service Disconnected! ${billingResult.debugMessage}")
            }
            BillingClient.BillingResponseCode.ERROR ->
                logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: Error! ${billingResult.debugMessage}")
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: Billing Unavailable! ${billingResult.debugMessage}")
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: Service Unavailable! ${billingResult.debugMessage}")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: Item Already Owned! ${billingResult.debugMessage}")
            BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
                logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: Developer Error! ${billingResult.debugMessage}")
            else -> logDebug(TAG,"Google Play BillingClient.onBillingSetupFinished: Unknown value: ${billingResult.responseCode}. " +
                    "Message: $ ${billingResult.debugMessage}")
        }.also {
            isConnecting.set(false)
        }

    }

    /**
     * Routes the callback: an active purchase flow takes precedence, and otherwise it counts as an
     * update only if a purchase query is flagged. With neither flag set the callback is dropped.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        if (requestingPurchase.get()) {
            when {
                // we are requesting purchase but can't recall what it was
                purchaseRequestSku == null -> {
                    logDebug(TAG, "Google Play BillingClient.onPurchasesUpdated($responseCode, $purchases) -> Illegal state, we are requesting purchase but have no idea of what sku\"")
                    purchaseResult = PurchaseFailed(
                        PurchaseResponseCodes.INVALID_PURCHASE,
                        storeName,
                        "Lost track of purchasable sku"
                    )
                }
                // user has already purchased the sku, but the client does not have a record of it
                responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchases == null -> {
                     logDebug(
                        TAG,
                        "Google Play BillingClient.onPurchasesUpdated, item already owned but purchases was null. Try fetching async..."
                    )
                    handlePurchaseResponse(billingResult, purchases?.toList() ?: listOf())
                }
                else -> handlePurchaseResponse(billingResult, purchases?.toList() ?: listOf())
            }

            // The flag is cleared only after purchaseResult is written. That releases the wait in
            // requestPurchase, which then reads the result; clearing it first could let it read
            // null.
            purchaseRequestSku = null
            requestingPurchase.set(false)
        } else if(requestingPurchaseUpdates.get()) {
            handlePurchasesUpdatedResponse(billingResult, purchases?.toList() ?: listOf())
            requestingPurchaseUpdates.set(false)
        }
    }

    /**
     * Called through storeBus for lifecycle events; only create and destroy do any work.
     */
    @Subscribe
    fun onLifecycleEvent(event: LifeCycleEvent) {
        logDebug(TAG, "onLifecycleEvent($event)")
        when (event.state) {
            LifeCycleState.ON_CREATE -> {
                logDebug(TAG, "will call onCreate()" )
                onCreate()
            }
            LifeCycleState.ON_RESUME -> onResume()
            LifeCycleState.ON_PAUSE -> onPause()
            LifeCycleState.ON_DESTROY -> {
                logDebug(TAG, "onDestroy()")
                onDestroy()
            }
            else -> {
            }
        }
    }

    /**
     * Starts a connection without setting isConnecting; its setup callback still clears that flag.
     */
    private fun onCreate() {
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
        }
    }

    /**
     * Clears three in-flight flags so suspended waits end. requestPurchase then returns TIMED_OUT
     * unless a result was already stored, and getProductInfo returns whatever productData holds.
     * isConnecting and isDoublecheckingReceiptWithServer keep running until their timeouts.
     */
    private fun onDestroy() {
        if(billingClient.isReady) {
        }
        gettingProductInfo.set(false)
        requestingPurchase.set(false)
        requestingPurchaseUpdates.set(false)
    }

    private fun onPause() {
    }

    private fun onResume() {
    }

    /**
     * Returns at once if the flag is already false. The timeout is checked only after each 30 ms
     * sleep, so a capped wait can run to about TIMEOUT plus 30 ms. Without waitOnServer, only a
     * callback or another caller clearing the flag ends the loop.
     */
    private suspend fun waitForIt(check: AtomicBoolean, waitOnServer: Boolean = true) {
        // Polls the flag every 30 ms; with waitOnServer it is cleared after TIMEOUT ms
        val start = System.currentTimeMillis()
        while (check.get()) {
            delay(30)
            if (waitOnServer
                && System.currentTimeMillis() > TIMEOUT + start) {
                check.set(false)
            }
        }
    }
}
