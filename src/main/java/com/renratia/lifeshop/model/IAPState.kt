package com.renratia.lifeshop.model

/**
 * A pack's state in the shop; lowercase names match the serialized values.
 */
enum class IAPState {
    /**
     * Renaming a constant breaks its match with the serialized value.
     */
    none, locked, unlocked, redeemable, needsupdate, incompatible
}
