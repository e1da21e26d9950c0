package com.renratia.lifeshop.model

/**
 * How a pack is sold in the store; lowercase names match the serialized values.
 */
enum class IAPType {
    /**
     * Renaming a constant breaks its match with the serialized value.
     */
    entitlement, consumable, subscription, unknown
}
