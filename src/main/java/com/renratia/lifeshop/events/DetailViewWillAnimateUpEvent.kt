/*
 * Event value carrying only a product id; equality compares that id alone.
 */
package com.renratia.lifeshop.events

data class DetailViewWillAnimateUpEvent(val productId: String)
