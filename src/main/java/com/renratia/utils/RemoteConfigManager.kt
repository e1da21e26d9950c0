/*
 * Loads the game's remote settings. parseConfigFile turns semicolon-separated lines into entries,
 * and RemoteConfigManager converts each entry's default to a typed value, overlays the stored JSON
 * values and saves the merged map. getInstance keeps one manager, built from the first Application
 * passed in. remoteConfigs stays empty until initConfig has run.
 */
package com.renratia.utils

import android.app.Application
import android.util.Log
import com.squareup.moshi.Moshi
import java.io.File

import java.io.InputStream

fun parseConfigFile(stream: InputStream): Config {
    val entries: MutableList<ConfigEntry> = ArrayList<ConfigEntry>()
    stream.bufferedReader().forEachLine { line ->
        val parts = line.split(";")
        // Only lines with exactly three parts are kept. For example, "speed;float;1.5" becomes
        // ConfigEntry("speed", "float", "1.5"), while a blank line or a value containing a
        // semicolon is logged and skipped.
        if (parts.count() == 3) {
            val name = parts[0].trim()
            val type = parts[1].trim()
            val defaultValue = parts[2].trim()
            entries.add((ConfigEntry(name, type, defaultValue)))
        } else {
            Log.i("RemoteConfigManager", "Bad props, will ignore $line")
        }
    }
    return Config(entries)
}

/**
 * The game's remote settings: the entries that the asset file remoteconfig.txt declares, each with
 * its typed default, overridden by the values last stored in remoteconfig.json in the app's
 * external files folder (Dynamic's JSON shape), which it writes back.
 */
class RemoteConfigManager private constructor(private val app: Application) {
    var remoteConfigs: Map<String, Any> = emptyMap()
        private set

    private val adapter = DynamicJsonAdapter(Moshi.Builder().build())

    fun initConfig() {
        val config = app.assets.open(CONFIG_ASSET).use { parseConfigFile(it) }
        val defaults = config.configs.associate { it.name to typed(it) }
        val stored = File(app.getExternalFilesDir(null), STORED_FILE)
        val values = if (stored.exists()) adapter.fromJson(stored.readText())?.data.orEmpty() else emptyMap()
        // Stored values override defaults, but only for names still declared in the asset, so keys
        // removed from the asset disappear from the rewritten file. Moshi's map adapter reads
        // every JSON number as Double, so an int default replaced by a stored value becomes a
        // Double.
        remoteConfigs = defaults + values.filterKeys { it in defaults }
        stored.writeText(adapter.toJson(Dynamic(remoteConfigs)))
    }

    /**
     * Unknown types keep the raw string. A bad int or float default throws NumberFormatException
     * and aborts initConfig, and toBoolean gives false for anything but "true", ignoring case.
     */
    private fun typed(entry: ConfigEntry): Any = when (entry.type) {
        "int" -> entry.defaultValue.toInt()
        "float" -> entry.defaultValue.toDouble()
        "bool" -> entry.defaultValue.toBoolean()
        else -> entry.defaultValue
    }

    companion object {
        private const val CONFIG_ASSET = "remoteconfig.txt"
        private const val STORED_FILE = "remoteconfig.json"
        private var instance: RemoteConfigManager? = null

        /**
         * Not synchronized, and the app argument is ignored once an instance exists.
         */
        @JvmStatic
        fun getInstance(app: Application): RemoteConfigManager =
                instance ?: RemoteConfigManager(app).also { instance = it }
    }
}
