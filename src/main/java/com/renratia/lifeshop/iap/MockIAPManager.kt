/*
 * Simulates an in-app purchase store that answers each request after a random pause. Each request
 * method sets its own atomic flag and, if it was the one to set it, starts a GlobalScope coroutine
 * that waits 10 to 800 ms, fills a result field and clears the flag. Callers poll that flag in
 * waitForIt and then read the field. getInstance keeps one shared instance and registers it on
 * storeBus, and an ON_DESTROY event clears the flags and unregisters it.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import android.content.Context
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.utils.logDebug
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe

class MockIAPManager(app: Application) : IAPProductManager {
	override val storeName = "Mock"

	private var initialized = false
	/**
	 * Each field is filled by its coroutine before the matching flag is cleared, so a waiter that
	 * sees the flag cleared can then read the field.
	 */
	private var purchaseUpdates: List<PurchaseData>? = null
	private var purchaseRequestSku: String? = null
	private var productData: List<IAPProductInfo>? = null
	private var purchaseResult: PurchaseResult? = null

	private var isGettingProductInfo = AtomicBoolean(false)
	private var isRequestingPurchaseUpdates = AtomicBoolean(false)
	private var isRequestingPurchase = AtomicBoolean(false)

	override val isIapEnabled: Boolean
		get() = TODO("isIapEnabled is not yet implemented")

	override suspend fun getPurchaseUpdates(): List<PurchaseData> {
		// Only the caller that changes the flag from false to true starts the coroutine; callers
		// arriving meanwhile just wait on the same flag and read the same field.
		if (!isRequestingPurchaseUpdates.getAndSet(true)) {
			delayAndPostPurchaseUpdate()
		}

		waitForIt(isRequestingPurchaseUpdates)
		return purchaseUpdates ?: emptyList()
	}

	override suspend fun getProductInfo(skus: List<String>):List<IAPProductInfo> {
		logDebug(TAG, "getProductInfo($skus)")
		// Once product data exists it is returned for any later skus list, even a different one.
		val cachedProductData = productData
		if (cachedProductData != null) {
			logDebug(TAG, "getProductInfo() -> productData exists, returning cached data.")
			return cachedProductData
		}
		if (!isGettingProductInfo.getAndSet(true)) {
			logDebug(TAG, "getProductInfo() -> will wait for productData to spring to life")
			delayAndPostProductInfo(skus)
		}
		waitForIt(isGettingProductInfo)
		return productData ?: emptyList()
	}

	override suspend fun requestPurchase(sku: String, activity: Activity?): PurchaseResult {
		if (!isRequestingPurchase.getAndSet(true)) {
			delayAndPostPurchaseResult()
		}
		waitForIt(isRequestingPurchase)
		// If the wait times out before the coroutine runs, purchaseResult may still be null and a
		// TIMED_OUT failure is returned instead.
		return purchaseResult ?: PurchaseFailed(PurchaseResponseCodes.TIMED_OUT, storeName, "Purchase timed out")
	}

	override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
		logDebug(TAG, "fulfillPurchase($purchaseData, $success)")
	}

	private fun delayAndPostPurchaseUpdate() {
		GlobalScope.async {
			// The random pause is 10 to 800 ms inclusive, well under TIMEOUT, so the coroutine
			// normally clears the flag before waitForIt would.
			delay((10..800).random().toLong())
			purchaseUpdates = emptyList()
			isRequestingPurchaseUpdates.set(false)
		}
	}

	private fun delayAndPostProductInfo(skus: List<String>) {
		GlobalScope.async {
			logDebug(TAG, "delayAndPostProductInfo() -> will delay....")
			delay((10..800).random().toLong())
			logDebug(TAG, "delayAndPostProductInfo() -> done waiting, will map some $skus")
			// One random factor is used for every sku in a call, e.g. priceFactor = 12 gives a price of
			// 12,000,000 for each product.
			val priceFactor = (9..39).random()
			productData = skus.map {
				IAPProductInfo(it, "", Price(MICROS_MULTIPLIER * priceFactor, "kr", ""), "")
			}
			logDebug(TAG, "delayAndPostProductInfo() -> all done, will set isGettingProductInfo to false")
			isGettingProductInfo.set(false)
		}
	}

	private fun delayAndPostPurchaseResult() {
		GlobalScope.async {
			delay((10..800).random().toLong())
			purchaseResult = PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Failed to purchase")
			isRequestingPurchase.set(false)
		}
	}

	@Subscribe
	fun onLifecycleEvent(event: LifeCycleEvent) {
		logDebug(TAG, "onLifecycleEvent($event)")
		when (event.state) {
			// States other than these four fall to the else branch and are ignored.
			LifeCycleState.ON_CREATE -> this.onCreate()
			LifeCycleState.ON_RESUME -> this.onResume()
			LifeCycleState.ON_PAUSE -> this.onPause()
			LifeCycleState.ON_DESTROY -> {
				logDebug(TAG, "onDestroy()")
				this.onDestroy()
			}
			else -> Unit
		}
	}

	private fun onCreate() {
		logDebug(TAG, "onCreate()")
	}

	private fun onPause() {
		logDebug(TAG, "onPause()")
	}

	private fun onResume() {
		logDebug(TAG, "onResume()")
	}

	private fun onDestroy() {
		// Clearing the flags lets any caller polling in waitForIt return at once with whatever the
		// fields currently hold.
		isGettingProductInfo.set(false)
		isRequestingPurchase.set(false)
		isRequestingPurchaseUpdates.set(false)
		storeBus.unregister(this)
		// The next getInstance registers again.
		initialized = false
	}

	private fun init(context: Context) {
		// Stops a second registration on storeBus when getInstance is called again on a live
		// instance.
		if(initialized) return
		initialized = true
		logDebug(TAG, "Initializing MockIAPManager")
		storeBus.register(this)

	}

	// Polls until the flag is cleared; if shouldTimeout, clears it after TIMEOUT ms.
	internal suspend fun waitForIt(flag: AtomicBoolean, shouldTimeout: Boolean = true) {
		val start = System.currentTimeMillis()
		while (flag.get()) {
			delay(30)
			// With TIMEOUT 3000 and a 30 ms poll, the flag is forced false after about 100 polls
			// and the loop ends on its next check.
			if (shouldTimeout && System.currentTimeMillis() > start + TIMEOUT) {
				flag.set(false)
			}
		}
	}

	companion object {
		private val TAG = MockIAPManager::class.java.simpleName
		private var TIMEOUT = 3000
		@Volatile
		private var INSTANCE: MockIAPManager? = null

		fun getInstance(app: Application): MockIAPManager =
			INSTANCE?.apply { init(app) } ?: synchronized(this) {
				INSTANCE ?: MockIAPManager(app)
					.apply {
						init(app)
						INSTANCE = this
					}
			}
	}
}
