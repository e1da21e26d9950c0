package com.renratia.lifeshop.model

/**
 *  Our local version of the content
 */
data class LocalPacksData(
    val date: String,
    val data: LifeShopServerContent,
)
