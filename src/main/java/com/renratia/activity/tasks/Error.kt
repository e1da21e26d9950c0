/*
 * Failure result carrying a message, delivered through the same FragmentResult type as
 * completions.
 */
package com.renratia.activity.tasks

data class Error(val msg: String) : FragmentResult()
