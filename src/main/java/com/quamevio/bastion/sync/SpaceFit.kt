package com.quamevio.bastion.sync

import java.util.Locale

/**
 * The server-space arithmetic the sync review uses to keep a selection inside what the
 * server can hold.
 *
 * Everything works in bytes and a missing size is read as `0`.
 */
internal object SpaceFit {
    /**
     * The space a push would occupy on the server: the whole file where it is new there,
     * the difference where it is a replacement, and nothing where the server already holds
     * an identical copy by checksum.
     */
    fun cost(size: Long, md5: String?, there: SyncIndex.Entry?): Long =
        when {
            there == null -> size
            md5 != null && there.md5.equals(md5, ignoreCase = true) -> 0
            else -> size - there.size
        }

    /** Whether [cost] is more bytes than the server reports free. */
    fun tooBig(
        cost: Long?,
        free: Long?,
    ): Boolean = cost != null && free != null && cost > free

    /** The summed [costs], ignoring files whose cost is unknown. */
    fun total(costs: Collection<Long?>): Long = costs.sumOf { it ?: 0L }

    /**
     * Reduces the recommended subset of [ticked] to what fits in [free] bytes, returning the
     * keys to decline, largest first. Only files in [recommended] are candidates.
     */
    fun fit(
        ticked: Map<String, Long?>,
        recommended: Set<String>,
        free: Long,
    ): Set<String> {
        var remaining = total(ticked.values)
        val declined = LinkedHashSet<String>()
        for ((key, cost) in ticked.filterKeys { it in recommended }.entries.sortedByDescending { it.value ?: 0L }) {
            if (remaining <= free) break
            if ((cost ?: 0L) > 0L) {
                declined.add(key)
                remaining -= (cost ?: 0L)
            }
        }
        return declined
    }

    /**
     * The keys of the largest of a selection's [items] that must be left out to bring it
     * inside [free] bytes, largest first.
     */
    fun leaveOut(
        items: Map<String, Long>,
        free: Long,
    ): Set<String> {
        var remaining = items.values.sum()
        val leftOut = LinkedHashSet<String>()
        for ((key, size) in items.entries.sortedByDescending { it.value }) {
            if (remaining <= free) break
            if (size > 0L) {
                leftOut.add(key)
                remaining -= size
            }
        }
        return leftOut
    }

    /** The note for a file too big for the server's free space. */
    fun tooBigNote(free: Long): String = "too big for the space left (${bytes(free)} free)"

    /** The selection's size against the server's free space. */
    fun selectionLine(
        total: Long,
        free: Long,
    ): String = "This selection is ${bytes(total)}; the server has ${bytes(free)} free"

    /** How many files, and how many bytes, were left out for lack of space. */
    fun leftOutLine(
        count: Int,
        bytes: Long,
    ): String = "Left out $count ${if (count == 1) "file" else "files"} (${bytes(bytes)}): not enough space on the server"

    /**
     * The headline the review prints about the server's storage, or null when there is no
     * storage report, or when the server reports no limit and use is not shown.
     */
    fun spaceLine(
        storage: ServerStorage?,
        showsUse: Boolean,
    ): String? {
        storage ?: return null
        val quota = storage.quota
        val free = storage.free
        return when {
            quota != null && free != null ->
                if (showsUse) {
                    "${bytes(storage.used)}${bytes(quota)} used, ${bytes(free)} free"
                } else {
                    "${bytes(free)} free"
                }
            showsUse -> "${bytes(storage.used)} used, no limit"
            else -> null
        }
    }

    /** A byte count as display text; negative counts read as zero. */
    fun bytes(n: Long): String {
        val value = n.coerceAtLeast(0).toDouble()
        return when {
            value >= 1024.0 * 1024 * 1024 -> "".format(Locale.US, value / (1024.0 * 1024 * 1024))
            value >= 1024.0 * 1024 -> "".format(Locale.US, value / (1024.0 * 1024))
            value >= 1024.0 -> "".format(Locale.US, value / 1024.0)
            else -> "${n.coerceAtLeast(0)} bytes"
        }
    }
}
