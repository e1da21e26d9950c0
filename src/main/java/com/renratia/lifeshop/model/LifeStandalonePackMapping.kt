/*
 * Answers lookups between standalone app package names, the pack ids and product ids they map to,
 * and update display info, all from two fixed in-memory tables. Forward lookups index by package
 * name, and one reverse lookup finds the package that owns a product id. No function throws on an
 * unknown input: they return an empty string, null or an empty list instead. Both tables list the
 * same ten package names, so a package added to one should be added to the other.
 */
package com.renratia.lifeshop.model

import com.renratia.lifeshop.R

private const val TAG = "StandalonePackMapping"

/**
 * Each entry holds a package name, a display name and two drawable resources; lookup is a linear
 * scan by package name, and the first match wins.
 */
private val standaloneUpdateInfos = listOf(
    UpdateStandaloneInfo("com.renratia.tocaafterschool", "Toca Life: After School", R.drawable.app_lifeafterschool, R.drawable.app_update_afterschool),
    UpdateStandaloneInfo("com.renratia.tocalifefarm", "Toca Life: Farm", R.drawable.app_lifefarm, R.drawable.app_update_farm),
    UpdateStandaloneInfo("com.renratia.tocahospital", "Toca Life: Hospital", R.drawable.app_lifehospital, R.drawable.app_update_hospital),
    UpdateStandaloneInfo("com.renratia.tocaoffice", "Toca Life: Office", R.drawable.app_lifeoffice, R.drawable.app_update_office),
    UpdateStandaloneInfo("com.renratia.tocapets", "Toca Life: Pets", R.drawable.app_lifepets, R.drawable.app_update_pets),
    UpdateStandaloneInfo("com.renratia.tocaschool", "Toca Life: School", R.drawable.app_lifeschool, R.drawable.app_update_school),
    UpdateStandaloneInfo("com.renratia.tocastable", "Toca Life: Stable", R.drawable.app_lifestable, R.drawable.app_update_stable),
    UpdateStandaloneInfo("com.renratia.tocatown", "Toca Life: Town", R.drawable.app_lifetown, R.drawable.app_update_lifetown),
    UpdateStandaloneInfo("com.renratia.tocavacation", "Toca Life: Vacation", R.drawable.app_lifevacation, R.drawable.app_update_vacation),
    UpdateStandaloneInfo("com.renratia.tocaneighborhood", "Toca Life: Neighborhood", R.drawable.app_neighborhood, R.drawable.app_update_neighborhood)
)

/**
 * Maps a package name to ordered (pack id, product id) pairs. The product id is never derived from
 * the pack id in code, so a new pack needs both strings written out here.
 */
private val standalonePackMappings = mapOf(
    "com.renratia.tocaafterschool" to listOf(
        "pack.activityhouse" to "com.renratia.tocalifeworld.activityhouse",
    ),
    "com.renratia.tocahospital" to listOf(
        "pack.hospital" to "com.renratia.tocalifeworld.hospital",
    ),
    "com.renratia.tocastable" to listOf(
        "pack.stablegrounds" to "com.renratia.tocalifeworld.stablegrounds",
    ),
    "com.renratia.tocaneighborhood" to listOf(
        "pack.apartmentbuilding" to "com.renratia.tocalifeworld.apartmentbuilding",
        "pack.interiordesignstore" to "com.renratia.tocalifeworld.interiordesignstore",
        "pack.robotcafe" to "com.renratia.tocalifeworld.robotcafe"
    ),
    "com.renratia.tocavacation" to listOf(
        "pack.airport" to "com.renratia.tocalifeworld.airport",
        "pack.beach" to "com.renratia.tocalifeworld.beach",
        "pack.sightseeing" to "com.renratia.tocalifeworld.sightseeing",
        "pack.resorthotel" to "com.renratia.tocalifeworld.resorthotel",
    ),
    "com.renratia.tocatown" to listOf(
        "pack.restaurant" to "com.renratia.tocalifeworld.restaurant",
        "pack.familyhome" to "com.renratia.tocalifeworld.familyhome",
        "pack.park" to "com.renratia.tocalifeworld.park",
        "pack.policestation" to "com.renratia.tocalifeworld.policestation",
        "pack.store" to "com.renratia.tocalifeworld.store",
        "pack.havannasroom" to "com.renratia.tocalifeworld.havannasroom",
    ),
    "com.renratia.tocapets" to listOf(
        "pack.bungalow" to "com.renratia.tocalifeworld.bungalow",
        "pack.pethotel" to "com.renratia.tocalifeworld.pethotel",
        "pack.agilitypark" to "com.renratia.tocalifeworld.agilitypark",
        "pack.petshop" to "com.renratia.tocalifeworld.petshop",
        "pack.veterinary" to "com.renratia.tocalifeworld.veterinary",
    ),
    "com.renratia.tocaoffice" to listOf(
        "pack.businesstower" to "com.renratia.tocalifeworld.businesstower",
        "pack.courthouse" to "com.renratia.tocalifeworld.courthouse",
        "pack.daycare" to "com.renratia.tocalifeworld.daycare",
        "pack.apartment" to "com.renratia.tocalifeworld.apartment",
    ),
    "com.renratia.tocalifefarm" to listOf(
        "pack.farmhouse" to "com.renratia.tocalifeworld.farmhouse",
        "pack.farmstore" to "com.renratia.tocalifeworld.farmstore",
        "pack.farmfield" to "com.renratia.tocalifeworld.farmfield",
        "pack.barn" to "com.renratia.tocalifeworld.barn"
    ),
    "com.renratia.tocaschool" to listOf(
        "pack.youthclub" to "com.renratia.tocalifeworld.youthclub",
        "pack.classroom" to "com.renratia.tocalifeworld.classroom",
        "pack.messhall" to "com.renratia.tocalifeworld.messhall",
        "pack.playground" to "com.renratia.tocalifeworld.playground",
        "pack.schoolhouse" to "com.renratia.tocalifeworld.schoolhouse"
    )
)

/**
 * Reverse lookup: it scans entries in map order and returns the first key whose product ids
 * contain an exact match. For example, "com.renratia.tocalifeworld.beach" gives
 * "com.renratia.tocavacation", and an unknown id gives "".
 */
fun standalonePackageNameForChildProductId(productId: String): String {
    // Exact matching through contains keeps "com.renratia.tocalifeworld.apartment" (office) from
    // matching "com.renratia.tocalifeworld.apartmentbuilding" (neighborhood).
    return standalonePackMappings.entries.find { (_, pairs) ->
        pairs.map { it.second }.contains(productId)
    }?.key ?: ""
}

fun standaloneUpdateInfoForPackageName(packageName: String): UpdateStandaloneInfo? {
    // Returns null when the package is not in standaloneUpdateInfos.
    return standaloneUpdateInfos.find { it.packageName == packageName }
}

fun packIdsForStandalone(packageName: String): List<String> {
    // Returns the first element of each pair in table order, so "com.renratia.tocahospital" gives
    // ["pack.hospital"]; an unknown package gives an empty list.
    return standalonePackMappings[packageName]?.map { it.first } ?: emptyList()
}

fun productsForStandalone(packageName: String): List<String> {
    // The result is index-aligned with packIdsForStandalone for the same package: element i of
    // each list comes from the same pair.
    return standalonePackMappings[packageName]?.map { it.second } ?: emptyList()
}

fun standaloneBundleIds(): Set<String> {
    // Returns the mapping table's key set, so it covers exactly the packages that have pack
    // mappings, not the update info list.
    return standalonePackMappings.keys
}
