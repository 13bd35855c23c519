package com.quamevio.bastion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Holds a pending inbound [PendingImport] until the composition consumes it.
 * Cleared on read so the same import is not handled twice.
 */
object InboundIntentHolder {
    /**
     * This is Compose state, so setting it recomposes readers. Null means no import is waiting to
     * be handled.
     */
    val pending: MutableState<PendingImport?> = mutableStateOf(null)

    /** Returns the pending import, or null if none, and clears it. */
    fun consume(): PendingImport? = pending.value?.also { pending.value = null }
}
