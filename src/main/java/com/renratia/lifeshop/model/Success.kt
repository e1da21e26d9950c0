/*
 * Success variant of LifeServerResult that carries non-null data, since T is bounded by Any.
 */
package com.renratia.lifeshop.model

data class Success<out T: Any>(val data: T) : LifeServerResult<T>()
