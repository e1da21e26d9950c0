package com.renratia.lifeshop.model

/**
 * The outcome of a life server call: Success with its data, or Failure with the exception.
 */
sealed class LifeServerResult<out T : Any>
