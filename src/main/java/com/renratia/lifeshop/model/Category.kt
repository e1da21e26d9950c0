/*
 * A shop category with its id, name and product strings.
 */
package com.renratia.lifeshop.model

data class Category (
    val categoryId: String,
    val name: String,
    val products: List<String>
)
