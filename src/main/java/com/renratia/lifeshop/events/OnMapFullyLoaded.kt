package com.renratia.lifeshop.events

/** Posted when the map's images have loaded, so ShopFragment shows the map. */
class OnMapFullyLoaded
