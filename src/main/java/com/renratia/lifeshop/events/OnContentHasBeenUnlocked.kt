/*
 * Holds two string lists, scenes and content, and equality compares both lists element by element.
 */
package com.renratia.lifeshop.events

data class OnContentHasBeenUnlocked(val scenes: List<String>, val content: List<String>)
