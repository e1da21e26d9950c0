package com.renratia.lifeshop.utils

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/** Glide options for the shop's pack images: cached on disk, faded placeholder-free loads. */
fun shopDetailImageRequestOptions(): RequestOptions = RequestOptions()
    .diskCacheStrategy(DiskCacheStrategy.ALL)
    .dontAnimate()
