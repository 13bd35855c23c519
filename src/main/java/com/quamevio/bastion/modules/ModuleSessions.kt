package com.quamevio.bastion.modules

import kotlin.collections.HashMap

/**
 * Which modules hold an open session, and whether each of them is locked.
 *
 * It is pure and pulled. Expiry is derived from a timestamp and evaluated on every
 * touch, not driven by a timer, so the answer is the same whether or not anything is
 * listening.
 *
 * A session counts down only while nothing of the module's is on screen: neither its
 * own window, nor one of Bastion's screens for it, nor a panel shown on its behalf.
 */
class ModuleSessions(
    /** Whether the gate is on at all. */
    private val gateOn: () -> Boolean,
    /** How long a session lives with no window of the module's on screen. Read live. */
    private val timeoutMs: () -> Long,
    private val now: () -> Long,
    /**
     * How long a session survives with nothing of the module's on screen, before the
     * module has claimed it.
     *
     * Covers the gap between a session being opened and the module's window or panel
     * being seen. Once the session has been claimed, it is measured against
     * [timeoutMs] alone.
     */
    private val handoverMs: Long = HANDOVER_MS,
) {

    /**
     * Called on whichever thread made the change, while the internal lock is held.
     */
    interface Listener {
        /** Whether [packageName] is locked changed. */
        fun onLockChanged(packageName: String, locked: Boolean)

        /**
         * The number of open sessions known to be holding PTG's server open changed.
         * See [holdsHostOpen].
         */
        fun onHoldChanged(holds: Int)
    }

    companion object {
        /** Default [handoverMs]. */
        const val HANDOVER_MS = 5_000L

        /**
         * Whether [signer] leaves PTG's server running for as long as their session is
         * open.
         */
        fun holdsHostOpen(signer: ModuleSigner?): Boolean = signer == ModuleSigner.PTG
    }

    /**
     * Volatile because it is set without the lock; each pass of tell reads it only once.
     */
    @Volatile
    var listener: Listener? = null

    private val lock = Any()
    /**
     * Keyed by package name, and only touched inside change, under lock.
     */
    private val entries = HashMap<String, Entry>()

    /** The last hold count [tell] reported, so a transition is reported and nothing else is. */
    private var toldHolds = 0

    /**
     * The last gate reading seen, to see it change. Any change of the gate forces every
     * open session closed.
     */
    private var lastGate: Boolean? = null

    /**
     * Whether [packageName] is not allowed to run. `true` only while the gate is on
     * and no session is open for it.
     */
    fun isLocked(packageName: String): Boolean = change {
        // Creating the entry lets tell record a first state for it, so later lock changes for this
        // package get reported.
        entries.getOrPut(packageName) { Entry() }
        it && !isOpen(packageName)
    }

    /** Whether [packageName] holds an open session, ignoring whether the gate is on. */
    fun hasOpenSession(packageName: String): Boolean = change { isOpen(packageName) }

    /** How many open sessions are known to be holding PTG's server open right now. */
    fun holdCount(): Int = change { countHolds() }

    /**
     * When the soonest open session expires, or null if there is none to expire.
     *
     * Only a session with nothing of the module's on screen can expire, and its
     * allowance is applied here exactly as [expire] applies it.
     */
    fun nextExpiryAt(): Long? = change {
        // The same condition expire uses: a session with anything on screen has no expiry time.
        entries.values
            .filter { it.open && !it.onScreen }
            .map { it.offScreenSince + allowance(it) }
            .minOrNull()
    }

    /** Opens a session for [packageName] after it was opened from the tools. */
    fun openedFromTools(packageName: String, signer: ModuleSigner) = open(packageName, signer)

    /** Opens a session for [packageName], replacing any that is still live. */
    fun unlockedFor(packageName: String, signer: ModuleSigner) = open(packageName, signer)

    /** The module's activity started or stopped being on screen. */
    fun onScreen(packageName: String, onScreen: Boolean, signer: ModuleSigner? = null) =
        change {
            val entry = entries.getOrPut(packageName) { Entry() }
            // Only a signer that is already recorded gets updated here.
            if (signer != null && entry.signer != null) entry.signer = signer
            // Read before the update, so the clock restarts only when the last thing of the
            // module's leaves, not when one screen gives way to another.
            val wasOn = entry.onScreen
            entry.moduleOnScreen = onScreen
            // Claims only an open session; a session opened while the module is already seen is
            // claimed in open instead.
            if (onScreen && entry.open) entry.claimed = true
            if (wasOn && !entry.onScreen) entry.offScreenSince = now()
        }

    /**
     * How many of [packageName]'s own Bastion screens are on screen.
     *
     * Counted rather than flagged, and kept separately from the module's activity, so
     * that switching between them is not mistaken for leaving the module.
     */
    fun hostScreen(packageName: String, onScreen: Boolean) = change {
        val entry = entries.getOrPut(packageName) { Entry() }
        val wasOn = entry.onScreen
        // Clamped so that a missed event cannot drive the count below zero.
        entry.hostScreens = (entry.hostScreens + if (onScreen) 1 else -1).coerceAtLeast(0)
        if (wasOn && !entry.onScreen) entry.offScreenSince = now()
    }

    /** A floating panel was shown or hidden on behalf of [packageName]. */
    fun panel(packageName: String, onScreen: Boolean) = change {
        val entry = entries.getOrPut(packageName) { Entry() }
        val wasOn = entry.onScreen
        entry.panelOnScreen = onScreen
        if (onScreen && entry.open) entry.claimed = true
        if (wasOn && !entry.onScreen) entry.offScreenSince = now()
    }

    /**
     * The module's process went away.
     *
     * The entry is told the module has no window on screen, which starts its timeout
     * from now. Nothing happens for a package that has no entry.
     */
    fun died(packageName: String) = change {
        // Returning early still runs expire and tell in change.
        val entry = entries[packageName] ?: return@change
        val wasOn = entry.onScreen
        entry.moduleOnScreen = false
        if (wasOn && !entry.onScreen) entry.offScreenSince = now()
    }

    /** Closes every session at once. */
    fun closeAll() = change {
        // Listeners hear of this through tell once the block returns.
        entries.values.forEach { it.open = false }
    }

    /** Forces a re-evaluation, so a session that has since expired is told to listeners. */
    fun poll() = change { }

    private fun open(packageName: String, signer: ModuleSigner) = change {
        val entry = entries.getOrPut(packageName) { Entry() }
        // Reopening resets claimed below, so a replaced session gets the handover grace again
        // unless the module is already seen.
        entry.open = true
        // Whose record this is, for as long as it is open.
        entry.signer = signer
        // If the module is already seen, the session is claimed from the first instant.
        entry.claimed = entry.moduleOnScreen || entry.panelOnScreen
        // While something is on screen the clock is not running; it starts when that goes off.
        if (!entry.onScreen) entry.offScreenSince = now()
    }

    /**
     * Applies [block], re-evaluates, and notifies listeners of changes.
     *
     * The `block` receives whether the gate is currently on, so callers do not each
     * re-read it.
     */
    private inline fun <T> change(block: (Boolean) -> T): T = synchronized(lock) {
        val gate = gateOn()
        // A gate that changed closes every session. Done before the block so that the
        // call that observes this also gets the honest answer out of `block`.
        if (lastGate != null && lastGate != gate) entries.values.forEach { it.open = false }
        // The first reading only records the gate and closes nothing.
        lastGate = gate

        // Expiry runs before the block so that the block's answer reflects the current time.
        expire()
        val result = block(gate)
        // Runs after the block, still under the lock, so listeners see every change the block
        // made.
        tell(gate)
        result
    }

    private fun expire() {
        val t = now()
        for (e in entries.values) {
            if (!e.open || e.onScreen) continue
            // Example: a claimed session with timeout 30_000 that went off screen at 1_000 is
            // closed by any touch from 31_000 on. An unclaimed one with timeout 2_000 waits the
            // 5_000 handover instead.
            if (t - e.offScreenSince >= allowance(e)) e.open = false
        }
    }

    /**
     * How long [e] survives with nothing of the module's showing, before [expire] closes
     * it.
     *
     * A session that has never been claimed lives at least [handoverMs]; a claimed one
     * is bound by [timeoutMs] alone.
     */
    private fun allowance(e: Entry): Long =
        if (e.claimed) timeoutMs() else maxOf(timeoutMs(), handoverMs)

    private fun isOpen(packageName: String): Boolean = entries[packageName]?.open == true

    private fun tell(gate: Boolean) {
        val l = listener

        for ((name, entry) in entries) {
            val locked = gate && !entry.open
            val was = entry.toldLocked
            entry.toldLocked = locked
            // A null previous value is this entry's first pass: it is recorded, not announced.
            if (was != null && was != locked) l?.onLockChanged(name, locked)
        }

        val holds = countHolds()
        if (holds != toldHolds) {
            toldHolds = holds
            l?.onHoldChanged(holds)
        }
    }

    /** Open sessions with the module's own window on screen whose signer holds PTG open. */
    private fun countHolds(): Int = entries.values.count {
        // Host screens and panels keep a session alive, but only the module's own window counts
        // toward holds.
        it.open && it.moduleOnScreen && holdsHostOpen(it.signer)
    }

    private class Entry {
        var open = false
        /** This module's *activity*, by accessibility. */
        var moduleOnScreen = false
        var panelOnScreen = false
        /** How many of Bastion's own screens are up. See [hostScreen]. */
        var hostScreens = 0

        /**
         * Whether this session has had a window seen. From that point only [timeoutMs]
         * governs; before it, the handover grace does. See [handoverMs].
         */
        var claimed = false

        /** What signed this session, if known. */
        var signer: ModuleSigner? = null

        /** When nothing of the module's was last seen leaving the screen. */
        var offScreenSince = 0L

        /** What was last reported to listeners, so a transition is reported once. */
        var toldLocked: Boolean? = null

        /** Whether anything of this module's is on screen. */
        val onScreen: Boolean get() = moduleOnScreen || hostScreens > 0 || panelOnScreen
    }
}
