/*
 * Enumerates four pack kinds plus unknown, named in lowercase as written.
 */
package com.renratia.lifeshop.model

enum class PackType {
    multipack, pack, playset, standalone, unknown
}
