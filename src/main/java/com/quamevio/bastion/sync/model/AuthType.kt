/*
 * Maps a stored name to an AuthType; null or unrecognized names give PASSWORD.
 */
package com.quamevio.bastion.sync.model

enum class AuthType {
    KEY,
    PASSWORD;

    companion object {
        fun fromKey(key: String?): AuthType = entries.firstOrNull { it.name == key } ?: PASSWORD
    }
}
