/*
 * Immutable value holding one required Boolean, visible, compared by value.
 */
package com.renratia.lifeshop.events

data class ToggleLoadDialogEvent(val visible: Boolean)
