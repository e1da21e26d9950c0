package com.renratia.lifeshop.iap

/**
 * Store-neutral response codes of a purchase request.
 */
enum class PurchaseResponseCodes {
    /**
     * ReceiptHistoryListener reports ALREADY_OWNED both when it finds the receipt and when it does
     * not.
     */
    SUCCESS, ALREADY_OWNED, CANCEL, FAILED, TIMED_OUT, NOT_READY, INVALID_PURCHASE, INVALID_SIGNATURE, NOT_IMPLEMENTED
}
