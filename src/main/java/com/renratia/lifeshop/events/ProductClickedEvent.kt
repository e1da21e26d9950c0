/*
 * Immutable value carrying a clicked product's view, position, identifiers, price, pack type and
 * row.
 */
package com.renratia.lifeshop.events

import android.view.ViewGroup
import com.renratia.lifeshop.model.PackType

data class ProductClickedEvent(val view: ViewGroup, val viewId: Int, val position: Int, val productId: String, val packId: String, val price: String, val type: PackType, val row: Int)
