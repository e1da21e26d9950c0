package com.renratia.lifeshop.events

/** Asks ShopActivity to play the button sound. */
class ShouldPlayButtonSoundEvent
