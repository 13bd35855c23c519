package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.ContentPublisher.ShareKind
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The words in front of a person choosing what to give away.
 */
object PickerWords {

    /**
     * The keys of the rows that can be picked right now: not too big, confirmed just
     * now rather than as of an earlier look, and already checked.
     */
    fun selectAll(rows: List<ShareCurator.Candidate>): List<String> =
        rows.filter { !it.tooBig && !(it.asOf != null) && !it.unchecked }.map { it.key }

    /**
     * Why a card cannot be given away: the file is larger than the space left.
     * The note is given with its first letter capitalised.
     */
    fun tooBigKey(free: Long): String = SpaceFit.tooBigNote(free).let {
        // Locale.ROOT keeps the capital independent of the device language; an empty note is
        // returned as is.
        if (it.isNotEmpty()) it[0].toString().uppercase(Locale.ROOT) + it.substring(1) else it
    }

    /**
     * Key for rows greyed because it has not been checked yet whether they are already there.
     */
    const val UNCHECKED_KEY =
        "Greyed: not checked yet whether it's already there — it can be picked once it is."

    /**
     * Key for rows greyed with a time: shown as this device last saw them.
     */
    const val AS_OF_KEY =
        "Greyed with a time: not confirmed just now — shown as this device last saw it."

    /**
     * Hint that some places could not be read just now.
     */
    const val CHECK_AGAIN_HINT = "Some places couldn't be read just now."

    /**
     * Names the kinds whose coverage was not read, in the picker's kind order,
     * or null if every gap carries a time.
     */
    fun notChecked(gaps: List<ShareCurator.Gap>): String? {
        // Gaps with a time are shown greyed with that time, so only those without one count as not
        // checked.
        val kinds = gaps.filter { it.asOf == null }
            .map { ShareCurator.kindOf(it.module) }
            .distinct()
        if (kinds.isEmpty()) return null
        // The order comes from KIND_ORDER, not from the gaps, and distinct kinds keep several
        // modules of one kind from repeating a label.
        return "Not checked yet: " + KIND_ORDER.filter { it in kinds }
            .joinToString(", ") { it.label() } + "."
    }

    /**
     * The time alone when it falls on the same day as `now`, otherwise the date and time.
     */
    fun time(epochMs: Long, zone: ZoneId = ZoneId.systemDefault(), now: Long = System.currentTimeMillis()): String {
        val then = Instant.ofEpochMilli(epochMs).atZone(zone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Days are compared in the given zone, so 23:50 yesterday shows as "d MMM 23:50" even
        // minutes later.
        val pattern = if (then.toLocalDate() == today) "HH:mm" else "d MMM HH:mm"
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).format(then)
    }

    private val KIND_ORDER = listOf(ShareKind.BOOK, ShareKind.MAP, ShareKind.WAYPOINT, ShareKind.LAYER, ShareKind.MODULE)

    /**
     * The when is exhaustive, so a new ShareKind must get a label here.
     */
    private fun ShareKind.label() = when (this) {
        ShareKind.BOOK -> "Books"
        ShareKind.MAP -> "Maps"
        ShareKind.WAYPOINT -> "Waypoints"
        ShareKind.LAYER -> "Annotation layers"
        ShareKind.MODULE -> "Tool data"
    }
}
