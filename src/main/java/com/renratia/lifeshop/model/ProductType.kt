package com.renratia.lifeshop.model

/**
 * Metadata's product type is the pack type of ShopItemMetadata under another name.
 */
typealias ProductType = PackType
