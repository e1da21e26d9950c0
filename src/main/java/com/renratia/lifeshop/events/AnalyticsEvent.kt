/*
 * Pairs an analytics event name with an optional property map, which defaults to null rather than
 * an empty map. The companion holds the fixed name strings that callers can pass as eventName.
 */
package com.renratia.lifeshop.events

/**
 * As a data class, two events are equal when their names match and their property maps are equal
 * or both null.
 */
data class AnalyticsEvent(
    val eventName: String,
    val props: Map<String, Any>? = null
) {
    companion object {
        val STORE_ENTRY = "[Life World] Store Entry"
        val STORE_IMPRESSION = "[Life World] Store Impression"
        val STORE_CLICK = "[Life World] Store Click"
        val STORE_DETAIL_IMPRESSION = "[Life World] Store Description Impression"
        val STORE_DETAIL_CLICK = "[Life World] Store Description Click"
        val STORE_OUTBOUND_LINK = "[Life World] Outbound Link"
        val STORE_CONTENT_UNLOCK = "[Life World] Store Content Unlock"
        val STORE_CLOSE = "[Life World] Store Close "
        val STORE_PURCHASE_ERROR = "[Life World] Purchase Error"

    }
}
