package com.renratia.lifeshop.utils

import com.renratia.lifeshop.model.PayloadAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * The shop's one Moshi: receipt payloads through PayloadAdapter, LifeShopServerContent through its
 * generated-style adapter, every other Kotlin class by reflection.
 */
val jsonparser: Moshi = Moshi.Builder()
    .add(PayloadAdapter())
    .add(KotlinJsonAdapterFactory())
    .build()
