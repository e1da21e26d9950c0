/*
 * Wraps one LifeCycleState value; two events are equal when their states are equal.
 */
package com.renratia.lifeshop.events

data class LifeCycleEvent(val state: LifeCycleState)
