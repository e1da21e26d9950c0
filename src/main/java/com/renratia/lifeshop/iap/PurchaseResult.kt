package com.renratia.lifeshop.iap

/**
 * Outcome of a store purchase: PurchaseSuccess or PurchaseFailed.
 */
sealed class PurchaseResult
