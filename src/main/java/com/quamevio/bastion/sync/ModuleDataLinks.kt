package com.quamevio.bastion.sync

import com.quamevio.bastion.modules.ModuleHostCore

/**
 * Holds no state: every answer is worked out only from the arguments passed in.
 */
object ModuleDataLinks {
    /** What happens to a linked item when its row is sent. */
    enum class State {
        /** Held here and not yet on the other device, so it can be sent. */
        SEND,
        /** Held here, and the other device already has it. */
        ALREADY_THERE,
        /** A tool link, which is never sent. */
        TOOL_NOT_SENT,
        /** The waypoint/document is not on this device. */
        NOT_ON_DEVICE,
    }

    /**
     * Shown by the alone summary when no link is pickable and every non-tool link is already on
     * the other device.
     */
    const val ALL_THERE = "All its linked items are already there"
    /**
     * The alone fallback whenever no link is pickable and not all non-tool links are already
     * there, including when every link is a tool link.
     */
    const val NOTHING_TO_SEND = "No linked item to send from here"

    data class Linked(
        val key: String,
        /** "waypoint" | "document" | "tool". */
        val kind: String,
        val refId: String,
        val title: String,
        val state: State,
        /** What sending it means, for the items held here — null for
         *  tool links and for items not on this device. */
        val shareKind: ContentPublisher.ShareKind? = null,
        val localId: String? = null,
        /** Size in bytes of the held item. Null when it isn't known. */
        val size: Long? = null,
    ) {
        /** Whether this link is something the user chooses to send. */
        val pickable: Boolean get() = state == State.SEND
    }

    /** An item this device holds: its local id, title and size. */
    data class Held(
        val localId: String,
        val title: String,
        /** Size in bytes when known, else null. */
        val size: Long? = null,
    )

    /**
     * The stored-selection key for one link: which row, and which
     * referenced record.
     */
    fun keyOf(rowKey: String, ref: ModuleHostCore.Ref): String =
        "link:$rowKey:${ref.kind}:${ref.id}"

    /** Whether a sync key is a link selection rather than a row or import. */
    fun isLinkKey(key: String): Boolean = key.startsWith("link:")

    /**
     * Resolves one row's outgoing refs against this device's data.
     *
     * [waypoint]/[document] turn a ref id into this device's held item
     * (or null when it isn't here); [tool] turns a tool id into its
     * name. [destWaypointIds]/[destDocMd5s] are what the other device
     * already holds; an item found there is "already there".
     */
    fun linked(
        rowKey: String,
        refs: List<ModuleHostCore.Ref>,
        waypoint: (syncId: String) -> Held?,
        document: (checksum: String) -> Held?,
        tool: (toolId: String) -> String?,
        destWaypointIds: Set<String>?,
        destDocMd5s: Set<String>?,
    ): List<Linked> = refs.map { ref ->
        val key = keyOf(rowKey, ref)
        // Any kind other than "waypoint" or "document" falls to the tool branch, so it is never
        // sent.
        when (ref.kind) {
            "waypoint" -> {
                // A held waypoint counts as already there only when the other device's ids are
                // known and include it. A null set means unknown, and the item stays SEND.
                val held = waypoint(ref.id)
                // Nothing held gives no title, share kind or local id, so idsOf and toSend never
                // pick this link up.
                if (held == null) Linked(key, ref.kind, ref.id, "A waypoint", State.NOT_ON_DEVICE)
                else Linked(
                    key, ref.kind, ref.id, held.title,
                    if (destWaypointIds != null && ref.id in destWaypointIds) State.ALREADY_THERE else State.SEND,
                    ContentPublisher.ShareKind.WAYPOINT, held.localId, held.size,
                )
            }
            "document" -> {
                // Document refs are checksums. They are matched against destDocMd5s, which follows
                // the same null-means-unknown rule as waypoints.
                val held = document(ref.id)
                if (held == null) Linked(key, ref.kind, ref.id, "A document", State.NOT_ON_DEVICE)
                else Linked(
                    key, ref.kind, ref.id, held.title,
                    if (destDocMd5s != null && ref.id in destDocMd5s) State.ALREADY_THERE else State.SEND,
                    ContentPublisher.ShareKind.BOOK, held.localId, held.size,
                )
            }
            else -> {
                val raw = ref.id
                // The raw tool id stands in for the title when the tool lookup returns null.
                Linked(key, ref.kind, ref.id, tool(raw) ?: raw, State.TOOL_NOT_SENT)
            }
        }
    }

    /** Whether a sendable link should start ticked — always, unless the
     *  user turned it off. */
    fun defaultTicked(l: Linked): Boolean = l.pickable

    /**
     * Whether one link will actually be sent: its row must be included
     * ([rowTicked]), it must be sendable, and the user must not have
     * turned it off.
     *
     * [userTick] is null when the user hasn't touched the link; the
     * default then applies. A recorded choice always wins.
     */
    fun ticked(l: Linked, rowTicked: Boolean, userTick: Boolean?): Boolean =
        rowTicked && l.pickable && (userTick ?: defaultTicked(l))

    /** Whether the checkbox responds at all (vs. a fixed state to read). */
    fun enabled(l: Linked, rowTicked: Boolean): Boolean = rowTicked && l.pickable

    /** The status shown beside a disabled (or already-there) link. */
    fun note(l: Linked): String? = when (l.state) {
        // A sendable link has a live checkbox, so no status text is shown.
        State.SEND -> null
        State.ALREADY_THERE -> "already there"
        State.TOOL_NOT_SENT -> "not sent — install it on the other device"
        State.NOT_ON_DEVICE -> "not on this device"
    }

    /**
     * The links shown as toggles: when [alone], only the pickable ones;
     * otherwise all of them.
     */
    fun offered(items: List<Linked>, alone: Boolean): List<Linked> =
        if (alone) items.filter { it.pickable } else items

    /**
     * The row's link line. When [alone], it counts only the pickable
     * links; with none pickable it says whether everything linked is
     * already there or there is nothing to send.
     */
    fun summary(items: List<Linked>, alone: Boolean): String? =
        if (alone && items.isNotEmpty()) {
            // With alone set this keeps only SEND links. With two sendable waypoints and one
            // already there, the line reads "Links to 2 waypoints not there yet".
            val pickable = offered(items, alone)
            when {
                pickable.isNotEmpty() -> "${summary(pickable)} not there yet"
                // No pickable link: tools are left out, and the rest is
                // either all on the other device already or not held here.
                else -> items
                    .filter { it.state != State.TOOL_NOT_SENT }
                    .takeIf { l -> l.isNotEmpty() && l.all { it.state == State.ALREADY_THERE } }
                    ?.let { ALL_THERE }
                    ?: NOTHING_TO_SEND
            }
        } else summary(items)

    /**
     * The row's link-summary line — "Links to 2 waypoints, 1 document,
     * 1 tool" — or null when the record carries no links.
     */
    fun summary(items: List<Linked>): String? {
        // An empty list returns null in both overloads, since alone with no items falls through to
        // here.
        if (items.isEmpty()) return null
        // Kinds always appear as waypoints, documents, tools, and kinds with a zero count are left
        // out. For example, 2 waypoints and 1 tool give "Links to 2 waypoints, 1 tool".
        return "Links to " + listOfNotNull(
            count(items, "waypoint", "waypoint", "waypoints"),
            count(items, "document", "document", "documents"),
            count(items, "tool", "tool", "tools"),
        ).joinToString(", ")
    }

    private fun count(
        items: List<Linked>,
        kind: String,
        singular: String,
        plural: String,
    ): String? {
        // The count matches on kind alone, whatever the link's state.
        val n = items.count { it.kind == kind }
        return if (n > 0) "$n ${if (n == 1) singular else plural}" else null
    }

    /**
     * The keys of every ticked link across [rows], in row order.
     */
    fun tickedKeys(
        rows: List<Pair<String, List<Linked>>>,
        rowTicked: (String) -> Boolean,
        userTick: (String) -> Boolean?,
    ): Set<String> = rows.flatMap { (rowKey, items) ->
        items
            .filter { ticked(it, rowTicked(rowKey), userTick(it.key)) }
            .map { it.key }
    }.toSet()

    /**
     * How many ids in [sent] are not in [picked] for the same share kind.
     */
    fun extra(
        sent: Map<ContentPublisher.ShareKind, Set<String>>,
        picked: Map<ContentPublisher.ShareKind, Set<String>>,
    ): Int = sent.entries.sumOf { (kind, ids) -> (ids - picked[kind].orEmpty()).size }

    /**
     * The selection line's pick count, with linked items named as such
     * instead of folded into the total.
     */
    fun counts(picked: Int, linked: Int): String = when {
        // Examples: (3, 0) gives "3", (0, 2) gives "2 linked", and (3, 2) gives "3 + 2 linked".
        linked == 0 -> "$picked"
        picked == 0 -> "$linked linked"
        else -> "$picked + $linked linked"
    }

    /** The local ids of the pickable links in [chosen], grouped by
     *  share kind. */
    fun idsOf(chosen: List<Linked>): Map<ContentPublisher.ShareKind, Set<String>> =
        chosen
            .filter { it.pickable && it.shareKind != null && it.localId != null }
            .groupBy({ it.shareKind!! }, { it.localId!! })
            .mapValues { (_, ids) -> ids.toSet() }

    /**
     * The local ids to publish for the ticked links of the ticked rows,
     * grouped by share kind.
     */
    fun toSend(
        rows: List<Pair<String, List<Linked>>>,
        rowTicked: (String) -> Boolean,
        userTick: (String) -> Boolean?,
    ): Map<ContentPublisher.ShareKind, Set<String>> = rows
        .filter { (rowKey, _) -> rowTicked(rowKey) }
        .flatMap { (rowKey, items) ->
            items.filter { ticked(it, rowTicked(rowKey), userTick(it.key)) }
        }
        .filter { it.shareKind != null && it.localId != null }
        .groupBy({ it.shareKind!! }, { it.localId!! })
        .mapValues { (_, ids) -> ids.toSet() }
}
