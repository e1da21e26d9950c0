/*
 * Counts of districts, locations and characters that can be summed.
 */
package com.renratia.lifeshop.model

data class InfoLabelViewModel(
    val districts: Int,
    val locations: Int,
    val characters: Int
) {
    /**
     * Adds field by field, so (1,2,3)+(4,5,6) gives (5,7,9).
     */
    operator fun plus(other: InfoLabelViewModel) =
        InfoLabelViewModel(
            this.districts + other.districts,
            this.locations + other.locations,
            this.characters + other.characters
        )
}
