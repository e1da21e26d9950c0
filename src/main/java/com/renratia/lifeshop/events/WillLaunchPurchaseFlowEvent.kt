package com.renratia.lifeshop.events

/** Posted before the store's purchase flow opens, so the return is no refresh from background. */
class WillLaunchPurchaseFlowEvent
