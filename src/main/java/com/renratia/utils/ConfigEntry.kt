/*
 * Holds one trimmed config line: name, declared type and default.
 */
package com.renratia.utils

data class ConfigEntry(val name: String, val type: String, val defaultValue: String) {}
