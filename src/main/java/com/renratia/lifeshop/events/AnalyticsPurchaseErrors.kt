package com.renratia.lifeshop.events

/** Purchase error names sent with the purchase error analytics event. */
enum class AnalyticsPurchaseErrors {
    /**
     * The names are sent as written, so renaming a constant changes the analytics values.
     */
    AlreadyPurchased, Unknown, ProductUnavailable, SignatureInvalid, PurchasingUnavailable, UserCancelled, NotServerValidated
}
