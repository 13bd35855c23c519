package com.quamevio.bastion.modules

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The correlation ledger for in-flight module requests: callers are remembered by a fresh
 * request id with their answer channel and timestamp, so answers can be correlated.
 *
 * Two bounds keep the ledger small:
 * - a TTL ([ttlMs]);
 * - a per-caller cap: a caller only holds its newest [maxPerPackage] entries — storing a new
 *   request evicts the oldest — and the evicted entries come back as dropped.
 *
 * [Pending.claimAnswer] makes the answer attempt single-shot.
 */
class ModuleRequests<C>(
    private val now: () -> Long,
    private val maxPerPackage: Int = MAX_PER_PACKAGE,
    private val ttlMs: Long = TTL_MS,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {

    /**
     * A parked request. [callback] is whatever the handler needs to answer; [payload] is
     * optional extra data for the handler.
     */
    class Pending<C>(
        val id: String,
        val packageName: String,
        val kind: String,
        val callback: C,
        val createdAt: Long,
        val payload: Any? = null,
    ) {
        /** Answer-once gate. */
        private val answered = AtomicBoolean(false)

        /** True exactly once per request: wins the right to send the caller's answer. */
        fun claimAnswer(): Boolean = answered.compareAndSet(false, true)
    }

    /** The request map; all access is synchronized on it. */
    private val pending = LinkedHashMap<String, Pending<C>>()

    class Added<C>(val request: Pending<C>, val dropped: List<Pending<C>>)

    /**
     * Park a new request under a fresh id, returning the ledger entry and the requests dropped
     * along the way (this caller's over-cap oldest entries, plus any expired ones found).
     */
    fun add(packageName: String, kind: String, callback: C, payload: Any? = null): Added<C> =
        synchronized(pending) {
            // Expired entries are removed before the cap check, so they never count against this
            // caller's limit.
            val dropped = mutableListOf<Pending<C>>()
            // Expired first.
            dropped.addAll(expired())
            // Per-caller cap: only this caller's oldest entries are ever evicted.
            val mine = pending.values.filter { it.packageName == packageName }
            // pending keeps insertion order, so mine is oldest first. With the cap at 4 and 4
            // stored, take(1) evicts the oldest, leaving 3 plus the new one.
            if (mine.size >= maxPerPackage) {
                for (old in mine.take(mine.size - maxPerPackage + 1)) {
                    pending.remove(old.id)
                    dropped += old
                }
            }
            val created = Pending(newId(), packageName, kind, callback, now(), payload)
            pending[created.id] = created
            Added(created, dropped)
        }

    class Taken<C>(val request: Pending<C>?, val dropped: List<Pending<C>>)

    /**
     * Claim the live request matching [id] and [kind]. A kind mismatch finds nothing and
     * leaves the entry alive. Expired entries encountered during the lookup come back as
     * dropped.
     */
    fun take(id: String?, kind: String): Taken<C> = synchronized(pending) {
        /**
         * Expiry runs before the lookup, so a request past its TTL can no longer be taken.
         */
        val dropped = expired()
        /**
         * No entry is stored under a null key, so a null id finds nothing.
         */
        val found = pending[id]?.takeIf { it.kind == kind }
        if (found != null) pending.remove(found.id)
        Taken(found, dropped)
    }

    /** Remove and return every expired request. */
    fun dropExpired(): List<Pending<C>> = synchronized(pending) { expired() }

    /** Remove and return all of [packageName]'s requests. */
    fun dropAll(packageName: String): List<Pending<C>> = synchronized(pending) {
        // Collected before removal for the same reason as in expired().
        val mine = pending.values.filter { it.packageName == packageName }
        mine.forEach { pending.remove(it.id) }
        mine
    }

    /** Pending request count for [packageName]. */
    fun count(packageName: String): Int = synchronized(pending) {
        pending.values.count { it.packageName == packageName }
    }

    private fun expired(): List<Pending<C>> {
        val moment = now()
        // Reaching the TTL exactly counts as expired. An entry created at 0 with the default
        // 300000 ms is gone at 300000.
        val gone = pending.values.filter { moment - it.createdAt >= ttlMs }
        // filter builds a separate list first, so removing from the map doesn't disturb iteration
        // over its values.
        gone.forEach { pending.remove(it.id) }
        return gone
    }

    companion object {
        /** Default per-caller ledger cap. */
        const val MAX_PER_PACKAGE = 4

        /** Default request TTL: five minutes. */
        const val TTL_MS = 5 * 60 * 1_000L

        /** Request kinds. */
        const val KIND_ACCESS = "access"
        const val KIND_PICK = "pick"
        const val KIND_OPEN = "open"
        const val KIND_SHARE = "share"
        const val KIND_MISSING = "missing"

        val KINDS = setOf(KIND_ACCESS, KIND_PICK, KIND_OPEN, KIND_SHARE, KIND_MISSING)
    }
}
