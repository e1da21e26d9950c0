/*
 * Holds a product's descriptive data and counts, with parent and child lists defaulting empty.
 */
package com.renratia.lifeshop.model

data class Metadata(
    val name: String,
    val type: ProductType,
    val description: String,
    val districts: Int,
    val locations: Int,
    val characters: Int,
    val parentProducts: List<String> = emptyList(),
    val childProducts: List<String> = emptyList()
)
