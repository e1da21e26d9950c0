/*
 * Serializable request carrying name, email, password and device ID for a profile.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ProfileRequest(val name: String, val email: String, val password: String, val deviceId: String) :
    Serializable
