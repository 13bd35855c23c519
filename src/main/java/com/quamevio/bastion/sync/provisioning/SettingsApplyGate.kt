package com.quamevio.bastion.sync.provisioning

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gates a settings apply so that only one runs at a time and a key that was applied is not
 * applied again while it is remembered. Keys are built by [keyOf] from a file name and a
 * stamp, so a different stamp for the same file is a new key and applies once.
 */
class SettingsApplyGate {

    private val _applying = MutableStateFlow<String?>(null)
    /** The key currently being applied, or null. */
    val applying: StateFlow<String?> = _applying.asStateFlow()

    /** Insertion-ordered record of applied keys (at most [MAX_REMEMBERED]). Guarded by this gate's lock. */
    private val applied = LinkedHashSet<String>()

    /**
     * Atomically claim the right to apply [key]. Returns false if an apply is already in
     * flight, or [key] was already recorded as applied.
     */
    @Synchronized
    fun begin(key: String): Boolean {
        // A key is refused only while it is among the last 64 applied keys. After eviction the
        // same key can apply again.
        if (_applying.value != null || key in applied) return false
        _applying.value = key
        return true
    }

    /**
     * Release [key]. With [wasApplied] true the key is recorded so it doesn't apply again;
     * otherwise it stays retryable. The record is bounded to the last [MAX_REMEMBERED] keys.
     */
    @Synchronized
    fun finish(key: String, wasApplied: Boolean) {
        if (wasApplied) {
            this.applied.add(key)
            // Evict oldest-first so the set can't grow forever.
            while (this.applied.size > MAX_REMEMBERED) this.applied.remove(this.applied.first())
        }
        // Clears only when [key] is the one in flight, so finishing some other key never releases
        // the current apply.
        if (_applying.value == key) _applying.value = null
    }

    /**
     * Run [apply] under this gate for [key]. Returns [apply]'s value, or null if the gate
     * refused [key]. Whether the key counts as applied comes from [wasApplied] on the result;
     * a throw leaves it retryable.
     */
    suspend fun <T> runOnce(key: String, apply: suspend () -> T, wasApplied: (T) -> Boolean): T? {
        if (!begin(key)) return null
        var ok = false
        // ok stays false if apply or wasApplied throws, so finish leaves the key retryable.
        return try { apply().also { ok = wasApplied(it) } } finally { finish(key, ok) }
    }

    companion object {
        /** Max distinct keys remembered; bounds growth of the applied set. */
        private const val MAX_REMEMBERED = 64

        /** The dedupe key for a push: [fileName] and [stamp] joined into one opaque string. */
        fun keyOf(fileName: String, stamp: String): String = "$fileName|$stamp"
    }
}
