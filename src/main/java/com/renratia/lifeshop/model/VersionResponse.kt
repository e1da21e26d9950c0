/*
 * Carries a platform and version, plus three flags: whether an update exists, whether the app is
 * locked and whether the store is locked.
 */
package com.renratia.lifeshop.model

data class VersionResponse(val platform: String, val version: String, val updateExists: Boolean, val lockApp: Boolean, val lockStore: Boolean)
