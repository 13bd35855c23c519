/*
 * Maps a stored name to a SourceKind; null or unrecognized names give HOME.
 */
package com.quamevio.bastion.sync.model

enum class SourceKind {
    HOME,
    LIBRARY;

    companion object {
        fun fromKey(key: String?): SourceKind = entries.firstOrNull { it.name == key } ?: HOME
    }
}
