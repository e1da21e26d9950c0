package com.renratia.lifeshop.events

import com.renratia.lifeshop.LifeShopEventBusIndex
import org.greenrobot.eventbus.EventBus

/** The shop's own EventBus, separate from the game's default bus, built with the shop's index. */
val storeBus: EventBus = EventBus.builder().addIndex(LifeShopEventBusIndex()).build()
