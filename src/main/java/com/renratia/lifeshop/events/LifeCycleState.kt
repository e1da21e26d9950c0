package com.renratia.lifeshop.events

/** ShopActivity's lifecycle steps, posted in a LifeCycleEvent for the IAP managers. */
enum class LifeCycleState {
    /**
     * Listed in the order the activity passes through them.
     */
    ON_CREATE, ON_RESUME, ON_PAUSE, ON_DESTROY
}
