package com.renratia.lifeshop.events

/** The same bus as [storeBus], in the call form ShopManager uses. */
fun getStoreBus() = storeBus
