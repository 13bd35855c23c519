/*
 * Maps a stored name to a SyncOutcome; null or unrecognized names count as FAILED.
 */
package com.quamevio.bastion.sync.model

enum class SyncOutcome {
    SUCCESS,
    PARTIAL,
    FAILED;

    companion object {
        fun fromKey(key: String?): SyncOutcome =
            entries.firstOrNull { it.name == key } ?: FAILED
    }
}
