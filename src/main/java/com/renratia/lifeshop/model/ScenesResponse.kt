/*
 * Serializable scenes and content lists that can be concatenated and tested for emptiness.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ScenesResponse(
    val scenes: List<String>,
    val content: List<String>
) : Serializable {
    /**
     * Appends lists in order, this one first: ([a],[x]) + ([b],[]) gives ([a,b],[x]).
     */
    operator fun plus(response: ScenesResponse): ScenesResponse {
        return ScenesResponse(scenes + response.scenes, content + response.content)
    }

    /**
     * True if either list has any item, so ([], [x]) counts as not empty.
     */
    fun isNotEmpty(): Boolean {
        return scenes.isNotEmpty() || content.isNotEmpty()
    }
}
