package com.renratia.lifeshop.events

/** Posted after the store's purchase flow has returned. */
class DidLaunchPurchaseFlowEvent
