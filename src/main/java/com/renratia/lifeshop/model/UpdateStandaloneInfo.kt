/*
 * Groups package and app names with two Int icon values; unlike the Serializable models, it is not
 * Serializable.
 */
package com.renratia.lifeshop.model

data class UpdateStandaloneInfo(
    val packageName: String,
    val appName: String,
    val appIcon: Int,
    val updateAppIcon: Int
)
