package com.renratia.lifeshop.iap

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules the purchase flows rest on: how GoogleIAPManager maps the store's answers to
 * PurchaseResponseCodes, and how Amazon prices are parsed.
 */
@RunWith(RobolectricTestRunner::class)
class IapRulesTest {

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Each test starts from a fresh billing state, with nothing paid.
        BillingClient.resetForTest()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun googleResponseCodesMapToPurchaseResults() {
        val hospital = "com.renratia.tocalifeworld.hospital"
        val manager = GoogleIAPManager.getInstance(activity.application)
        val products = onMain { manager.getProductInfo(listOf(hospital, "unknown.sku")) }
        // Prices are in micros: $3.99 is 3 990 000. The unknown sku yields no product, so the list
        // has one price.
        assertEquals(listOf(Price(3990000, "USD", "$3.99")), products.map { it.price })

        // Unpaid: the store's error is FAILED.
        assertEquals(PurchaseResponseCodes.FAILED, (onMain { manager.requestPurchase(hospital, activity) } as PurchaseFailed).errorCode)
        // No SKU details for it: NOT_READY.
        assertEquals(PurchaseResponseCodes.NOT_READY, (onMain { manager.requestPurchase("unknown.sku", activity) } as PurchaseFailed).errorCode)
        // Paid: SUCCESS with the receipt of that sku.
        BillingClient.setPaidForTest(hospital)
        val bought = onMain { manager.requestPurchase(hospital, activity) } as PurchaseSuccess
        assertEquals(PurchaseResponseCodes.SUCCESS to hospital, bought.response to bought.receipt.productId)
        // Bought before: ALREADY_OWNED with the receipt found in the purchase history.
        val owned = onMain { manager.requestPurchase(hospital, activity) } as PurchaseSuccess
        // The second purchase is found in the purchase history, so it carries the same order id as
        // the first.
        assertEquals(PurchaseResponseCodes.ALREADY_OWNED to bought.receipt.orderId, owned.response to owned.receipt.orderId)
    }

    @Test
    fun amazonPricesAreParsedWithTheMarketsCurrency() {
        assertEquals(Price(2990000, "USD", "$2.99"), parseAmazonPrice("US", "$2.99"))
        // An empty market gives NO_CODE. The thousands comma is dropped, so 1,250.50 becomes 1 250
        // 500 000 micros.
        assertEquals(Price(1250500000, "NO_CODE", "1,250.50"), parseAmazonPrice("", "1,250.50"))
        // Text that is not a number parses as 0 micros.
        assertEquals(Price(0, "NO_CODE", "free"), parseAmazonPrice("XX", "free"))
    }

    /** Runs a store call on the main thread as the shop does, letting the looper run meanwhile. */
    private fun <T> onMain(call: suspend () -> T): T {
        var result: Result<T>? = null
        // The call runs on the Main dispatcher, which under PAUSED looper mode only moves when the
        // looper is idled.
        GlobalScope.launch(Dispatchers.Main) { result = runCatching { call() } }
        while (result == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // An exception thrown by the call is rethrown here in the test.
        return result!!.getOrThrow()
    }
}
