/*
 * Response holding a pack ID along with its lists of scenes and content.
 */
package com.renratia.lifeshop.model

data class RegisterProductResponse(
    val packId: String,
    val scenes: List<String>,
    val content: List<String>
)
