/*
 * Holds a date string together with a read-only list of IAPProductInfo entries.
 */
package com.renratia.lifeshop.model

import com.renratia.lifeshop.iap.IAPProductInfo

data class LocalProductsData(
    val date: String,
    val data: List<IAPProductInfo>
)
