package com.quamevio.bastion.core.security

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the encrypted database failed to open at start. Once failed, the app stays in recovery
 * mode for the rest of the process.
 */
object DbBootState {
    private val _failed = MutableStateFlow(false)
    val failed: StateFlow<Boolean> = _failed.asStateFlow()

    fun markFailed() {
        _failed.value = true
    }
}
