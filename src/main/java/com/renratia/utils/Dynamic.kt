package com.renratia.utils

import com.squareup.moshi.JsonClass

/**
 * Represents a json of arbitrary type.
 */
@JsonClass(generateAdapter = true)
data class Dynamic(val data: Map<String, Any>)
