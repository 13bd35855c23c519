package com.quamevio.bastion

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Holds inbound book URIs until the composition consumes them.
 */
object BookInboundHolder {
    /**
     * This is Compose state, so setting it recomposes readers. Null means nothing is pending. An
     * empty list is returned and cleared like any other.
     */
    val pending: MutableState<List<Uri>?> = mutableStateOf(null)

    /** Returns the pending book URIs, or null, and clears them so each is handled once. */
    fun consume(): List<Uri>? = pending.value?.also { pending.value = null }
}
