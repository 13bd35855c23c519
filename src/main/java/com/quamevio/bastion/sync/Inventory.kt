package com.quamevio.bastion.sync

/**
 * What a folder holds, and how current that answer is.
 */
sealed interface Inventory {
    val entries: Map<String, SyncIndex.Entry>

    /** Read just now. */
    data class Fresh(override val entries: Map<String, SyncIndex.Entry>) : Inventory

    /** Not read just now. [readAt] is when it was, on this device's clock. */
    data class Remembered(override val entries: Map<String, SyncIndex.Entry>, val readAt: Long) : Inventory

    /** Could not be read and nothing was kept. */
    data object Unknown : Inventory {
        override val entries: Map<String, SyncIndex.Entry> = emptyMap()
    }
}
