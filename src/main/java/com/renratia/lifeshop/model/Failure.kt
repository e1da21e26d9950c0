/*
 * The error case of LifeServerResult, holding the caught exception.
 */
package com.renratia.lifeshop.model

data class Failure(val exception: Exception) : LifeServerResult<Nothing>()
