package com.quamevio.bastion.sync

import org.json.JSONObject

/**
 * The hosting/lifecycle status the sync `GET /ping` reports. Absent on a server
 * with no hosting configured (treated as no notice). Dates are `YYYY-MM-DD`
 * calendar dates, rendered verbatim; [notice] is the free-text message from the
 * ping or from a [HostingEndedException].
 */
data class HostingNotice(
    val state: String,
    val endsAt: String? = null,
    val graceUntil: String? = null,
    val readOnlyUntil: String? = null,
    val notice: String? = null,
) {
    /** True when the server refuses new sessions (hosting ended or removed). */
    val refused: Boolean get() = state == ENDED || state == REMOVED

    /** The one-line status to show. */
    fun line(): String = when (state) {
        // Only direct construction can reach the else branch, because parse drops unknown states;
        // it reads the same as REMOVED.
        REMOVED -> "Hosting for this unit has ended and its files were removed from the server."
        ENDED -> {
            // With readOnlyUntil the sentence ends in "; the unit's files can still be downloaded
            // on the website until <date>."; without it, it ends at "sync.".
            val tail = readOnlyUntil?.let {
                "; the unit's files can still be downloaded on the website until $it."
            } ?: "."
            "Hosting for this unit has ended. Devices can't sync$tail"
        }
        GRACE -> {
            // A missing graceUntil reads "Sync keeps working until the grace period ends".
            val until = graceUntil ?: "the grace period ends"
            val reads = readOnlyUntil?.let { "; then the server is read-only until $it." } ?: "."
            "Hosting for this unit has ended. Sync keeps working until $until$reads"
        }
        ACTIVE -> {
            // A missing endsAt reads "ends soon."; a graceUntil then adds a second sentence.
            val ends = endsAt ?: "soon"
            val tail = graceUntil?.let { " Sync keeps working until $it." } ?: ""
            "Hosting for this unit ends $ends.$tail"
        }
        else -> "Hosting for this unit has ended and its files were removed from the server."
    }

    companion object {
        const val ACTIVE = "active"
        const val GRACE = "grace"
        const val ENDED = "ended"
        const val REMOVED = "removed"

        private val STATES = setOf(ACTIVE, GRACE, ENDED, REMOVED)
        /**
         * Whole-string match on digit shape only; month and day ranges aren't checked.
         */
        private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}")

        /** Parse the v1 sync `GET /ping` JSON; null when there's no `hosting` block or its state is unknown. */
        fun parse(ping: JSONObject): HostingNotice? {
            val hosting = ping.optJSONObject("hosting") ?: return null
            // optString gives "" for a missing state, which isn't in STATES, so that also yields
            // null.
            val state = hosting.optString("state").takeIf { it in STATES } ?: return null
            return HostingNotice(
                state = state,
                endsAt = date(hosting, "endsAt"),
                graceUntil = date(hosting, "graceUntil"),
                readOnlyUntil = date(hosting, "readOnlyUntil"),
                notice = plain(hosting.optString("notice")),
            )
        }

        /** Build the refusal notice from the structured fields of a [HostingEndedException]. */
        fun of(e: HostingEndedException): HostingNotice = HostingNotice(
            state = if (e.removed) REMOVED else ENDED,
            readOnlyUntil = e.readOnlyUntil,
            notice = e.serverMessage,
        )

        // A well-formed calendar date only — anything else is dropped, not shown.
        internal fun date(o: JSONObject, key: String): String? {
            // A missing key gives "", which fails DATE; surrounding whitespace is trimmed before
            // matching.
            val raw = o.optString(key).trim()
            return raw.takeIf { raw.matches(DATE) }
        }

        /** Collapse whitespace runs, trim and cap the length at 300 characters; null when nothing is left. */
        internal fun plain(text: String?): String? =
            text?.replace(Regex("\\s+"), " ")?.trim()?.take(300)?.takeIf { it.isNotEmpty() }
    }
}
