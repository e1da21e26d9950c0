package com.renratia.utils

import android.util.Log

import java.io.InputStream

/**
 * Each line must be "name;type;default", for example "volume; float ; 0.5" gives ("volume",
 * "float", "0.5"); lines with any other part count are logged and skipped.
 */
fun parseConfigFile(stream: InputStream): Config {
    val entry: MutableList<ConfigEntry> = ArrayList<ConfigEntry>()
    stream.bufferedReader().forEachLine { line ->
        val parts = line.split(";")
        if (parts.count() == 3) {
            val name = parts[0].trim()
            val type = parts[1].trim()
            val defaultValue = parts[2].trim()
            entry.add((ConfigEntry(name, type, defaultValue)))
        } else {
            Log.i("RemoteConfigManager", "Bad props, will ignore $line")
        }
    }
    return Config(entry)
}
