/*
 * Wraps one NetworkState value; two events are equal when their states are equal.
 */
package com.renratia.lifeshop.events

data class OnConnectionDidChangeEvent(val state: NetworkState)
