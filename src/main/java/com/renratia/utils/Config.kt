package com.renratia.utils

/**
 * Represents a parsed format of a config file. Currently ConfigEntry is just a raw copy of a line in a file, no conversions are done here.
 */
data class Config(val configs: List<ConfigEntry>)
