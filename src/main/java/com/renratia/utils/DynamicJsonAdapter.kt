/*
 * Converts Dynamic to and from JSON with Moshi, delegating the contents of its data field to a map
 * adapter for string keys and arbitrary values. Reading requires a non-null "data" key and ignores
 * all others, while writing rejects a null Dynamic.
 */
package com.renratia.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

// Moshi adapter reading and writing Dynamic as an object with a single "data" map.
class DynamicJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Dynamic>() {

    /**
     * selectName returns 0 for "data" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data")
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter<Map<String, Any>>(
        Types.newParameterizedType(
            MutableMap::class.java,
            String::class.java,
            Any::class.java
        ), emptySet(), "data"
    )

    override fun toString(): String = "GeneratedJsonAdapter(Dynamic)"

    override fun fromJson(reader: JsonReader): Dynamic {
        var data: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped together with their values, so extra fields never fail
            // parsing. If "data" appears twice, the last value wins.
            when (reader.selectName(options)) {
                0 -> data =
                    mapOfStringAnyAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'data' was null at " + reader.path
                    )
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A "data" key still absent after the whole object has been read raises JsonDataException
        // rather than yielding an empty map.
        return Dynamic(
            data = data ?: throw JsonDataException("Required property 'data' missing at " + reader.path)
        )
    }

    override fun toJson(writer: JsonWriter, value: Dynamic?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        mapOfStringAnyAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
