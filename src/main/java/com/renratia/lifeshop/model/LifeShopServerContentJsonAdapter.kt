/*
 * Converts LifeShopServerContent to and from a JSON object with the keys map, packs and
 * categories, handing each list to a Moshi list adapter created once in the constructor. Reading
 * matches keys through a precomputed options table, skips unknown keys and throws
 * JsonDataException for an explicit null or a missing key. Writing emits the three keys in that
 * fixed order.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * A JSON Moshi adapter for [LifeShopServerContent].
 */
class LifeShopServerContentJsonAdapter(moshi: Moshi) : JsonAdapter<LifeShopServerContent>() {
    /**
     * Each name's position here is the branch number selectName returns in fromJson, so reordering
     * these strings requires reordering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("map", "packs", "categories")

    private val listOfServerMapItemAdapter = moshi.adapter<List<ServerMapItem>>(
        Types.newParameterizedType(
            List::class.java,
            ServerMapItem::class.java), emptySet(), "map")

    private val listOfLifeShopServerItemAdapter = moshi.adapter<List<LifeShopServerItem>>(
        Types.newParameterizedType(
            List::class.java,
            LifeShopServerItem::class.java), emptySet(), "packs")

    private val listOfLifeShopCategoryAdapter = moshi.adapter<List<LifeShopCategory>>(
        Types.newParameterizedType(
            List::class.java,
            LifeShopCategory::class.java), emptySet(), "categories")

    /**
     * Duplicate keys are accepted and the last occurrence wins, because each branch simply
     * reassigns its variable.
     */
    override fun fromJson(reader: JsonReader): LifeShopServerContent {
        var map: List<ServerMapItem>? = null
        var packs: List<LifeShopServerItem>? = null
        var categories: List<LifeShopCategory>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key not in options, and that key and its value are
            // skipped, so extra server fields do not fail parsing.
            when (reader.selectName(options)) {
                0 -> map =
                    listOfServerMapItemAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'map' was null at ${reader.path}")
                1 -> packs =
                    listOfLifeShopServerItemAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'packs' was null at ${reader.path}")
                2 -> categories =
                    listOfLifeShopCategoryAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'categories' was null at ${reader.path}")
                -1 -> reader.skipName()
                    .also { reader.skipValue() }
            }
        }

        reader.endObject()

        // A key that never appeared leaves its variable null, so an object with only map and packs
        // fails here on categories.
        return LifeShopServerContent(
            map ?: throw JsonDataException("Required property 'map' missing at ${reader.path}"),
            packs ?: throw JsonDataException("Required property 'packs' missing at ${reader.path}"),
            categories ?: throw JsonDataException("Required property 'categories' missing at ${reader.path}")
        )
    }

    /**
     * Null is rejected rather than written as JSON null; wrapping the adapter with nullSafe()
     * handles nullable values.
     */
    override fun toJson(writer: JsonWriter, value: LifeShopServerContent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("map")
        listOfServerMapItemAdapter.toJson(writer, value.map)
        writer.name("packs")
        listOfLifeShopServerItemAdapter.toJson(writer, value.packs)
        writer.name("categories")
        listOfLifeShopCategoryAdapter.toJson(writer, value.categories)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LifeShopServerContent)"
}
