/*
 * Pairs a platform with a version, both as non-null plain strings.
 */
package com.renratia.lifeshop.model

data class VersionRequest(val platform: String, val version: String)
