/*
 * Serializable profile pairing profile and account UUIDs with a name and email.
 */
package com.renratia.lifeshop.model

import java.io.Serializable
import java.util.UUID

data class Profile(val profileId: UUID, val accountId: UUID, val name: String, val email: String) : Serializable
