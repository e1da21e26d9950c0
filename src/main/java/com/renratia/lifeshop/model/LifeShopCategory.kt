/*
 * A category name and its items, Serializable for Java serialization.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class LifeShopCategory(val name: String, val items: List<String>) : Serializable
