/*
 * Holds one process-wide stop reason. Code that stops a sync sets it before cancelling, and line()
 * turns it into status text. reset() clears it, so an unset reason reads as the bare word.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.core.network.NetworkGate

/**
 * Why the running sync was stopped, and the line that says so. Only an unknown stop falls back
 * to the bare word "Stopped".
 */
object SyncStop {
    /**
     * Each entry's line is the text shown for that cause. isUnasked matches on the prefix: IDLE's
     * line counts as unasked, while BY_YOU's ("Cancelled…") and GATE_OFF's do not.
     */
    enum class Reason(val line: String) {
        /** The user cancelled themselves. */
        BY_YOU("Cancelled by you"),

        /** The gate disarmed on leaving the Sync screen. */
        LEFT_SYNC_SCREEN("Stopped: you left the Sync screen"),

        /** The screen turned off or BASTION left the foreground. */
        BACKGROUND("Stopped: the screen turned off or BASTION went to the background"),

        /** The user turned off the Network Gate. */
        GATE_OFF("Stopped: the Network Gate was turned off (Go Dark)"),

        /** The Network Gate's idle clock ran out. */
        IDLE("Stopped: the Network Gate's idle time ran out"),
    }

    /**
     * Every reason line except BY_YOU's begins with this word, and isUnasked relies on that
     * prefix.
     */
    const val UNKNOWN = "Stopped"

    /**
     * Volatile, so a reason written on one thread is visible to a reader on another.
     */
    @Volatile
    var reason: Reason? = null

    fun reset() {
        reason = null
    }

    /**
     * Maps gate disarm causes one to one. The user switching the gate off becomes GATE_OFF, never
     * BY_YOU.
     */
    fun fromGate(r: NetworkGate.DisarmReason): Reason = when (r) {
        NetworkGate.DisarmReason.USER -> Reason.GATE_OFF
        NetworkGate.DisarmReason.LEFT_SYNC_SCREEN -> Reason.LEFT_SYNC_SCREEN
        NetworkGate.DisarmReason.BACKGROUND -> Reason.BACKGROUND
        NetworkGate.DisarmReason.IDLE -> Reason.IDLE
    }

    /** The recorded reason's line, else the bare [UNKNOWN]. */
    fun line(): String =
        reason?.line ?: UNKNOWN

    /** Whether [message] is a stop the user didn't ask for: any "Stopped" line except the
     *  Network Gate being turned off. */
    fun isUnasked(message: String?): Boolean =
        message != null && message.startsWith(UNKNOWN) && message != Reason.GATE_OFF.line
}
