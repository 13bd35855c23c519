package com.quamevio.bastion.sync

import com.quamevio.bastion.maps.AnnotationSyncArtifact
import com.quamevio.bastion.maps.WaypointSyncArtifact
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

/**
 * Curates shared content on the server: reads scopes, offers their items as candidates, copies
 * and removes them.
 */
class ShareCurator(private val workDir: File, private val inventories: Inventories = Inventories(workDir)) {

    /**
     * The returned curator shares this workDir but reads and keeps listings through the given
     * inventories.
     */
    fun with(inventories: Inventories) = ShareCurator(workDir, inventories)

    /** What each action means: its menu title and the verb on its button. */
    enum class Action(val title: String, val verb: String) {
        SHARE_TO_MY_TEAM("Share to my team", "Share"),
        REVIEW_MY_TEAM("Review my team's shares", "Pull"),
        REVIEW_UNIT("Review unit's shares", "Pull"),
        PUBLISH_TO_MY_TEAM("Publish to my team", "Publish"),
        SHARE_WITH_UNIT("Share with unit", "Share"),
        GOLD_REVIEW_UNIT("Review unit's shares", "Publish to gold"),
        PUBLISH_TO_GOLD("Publish to gold", "Publish"),
    }

    /** Actions whose push carries the settings along. */
    val Action.carriesSettings
        get() = this == Action.PUBLISH_TO_GOLD || this == Action.GOLD_REVIEW_UNIT || this == Action.PUBLISH_TO_MY_TEAM

    /** One item offered for an action; candidates are deduplicated by [md5]. */
    data class Candidate(
        val key: String,
        val kind: ContentPublisher.ShareKind,
        val title: String,
        /** Secondary line — where it comes from, who sent it and when. */
        val detail: String?,
        val category: String?,
        val md5: String?,
        val localId: String? = null,
        val remote: RemoteItem? = null,
        val module: String? = null,
        val links: List<ModuleDataLinks.Linked> = emptyList(),
        val linksAlone: Boolean = false,
        /** Byte cost at the destination. Null = incalculable. */
        val cost: Long? = null,
        val tooBig: Boolean = false,
        /** Epoch millis of the remote listing this candidate was read from, if known. */
        val asOf: Long? = null,
        val unchecked: Boolean = false,
    )

    /** What an action holds: the candidates, and the destination as it stands ([current]). */
    data class Review(
        val action: Action,
        val candidates: List<Candidate>,
        val current: List<Candidate>,
        val destinationRoot: String?,
        val storage: ServerStorage? = null,
        /** Modules whose listing couldn't be read fresh. */
        val gaps: List<Gap> = emptyList(),
    )

    /** ALREADY_GONE: the remove failed, but the file is no longer listed where it was. */
    enum class Removed { REMOVED, ALREADY_GONE }

    /** Remove refuses to delete when it can't say what's there (Inventories). */
    class NotConfirmedException(where: String) : IOException(
        "couldn't reach the server's list of $where — nothing changed",
    )

    companion object {
        val MODULES = listOf("library", "maps", "annotations", "waypoints")

        private val WHEN = DateTimeFormatter.ofPattern("d MMM HH:mm")

        /**
         * "tools" is a MODULE even though it has no module id.
         */
        fun kindOf(module: String): ContentPublisher.ShareKind =
            if (ModuleDataLayout.moduleIdOf(module) == null && module != "tools") kindOfContent(module)
            else ContentPublisher.ShareKind.MODULE

        private fun kindOfContent(module: String): ContentPublisher.ShareKind = when (module) {
            "maps" -> ContentPublisher.ShareKind.MAP
            "annotations" -> ContentPublisher.ShareKind.LAYER
            "waypoints" -> ContentPublisher.ShareKind.WAYPOINT
            else -> ContentPublisher.ShareKind.BOOK
        }

        /**
         * Stamp the byte cost onto each candidate of an action that sends to the server; a module
         * carries no single cost. Review actions only get the storage.
         */
        fun priced(
            review: Review,
            local: List<ContentPublisher.LocalItem>,
            storage: ServerStorage?,
        ): Review {
            // Review actions pull from the server, so their candidates carry no cost or tooBig
            // flag.
            if (!sendsToServer(review.action)) return review.copy(storage = storage)
            // What the destination already holds, by module and relative path.
            val remoteByKey = review.current.mapNotNull { it.remote }
                .associate { (it.module to it.relPath) to it.entry }
            // This key must match the one built in localCandidates, or local items won't be
            // priced.
            val localByKey = local.associateBy { "local:${it.kind}:${it.id}" }
            val free = storage?.free
            val candidates = review.candidates.map { c ->
                val cost = if (c.kind != ContentPublisher.ShareKind.MODULE) {
                    val remote = c.remote
                    if (remote != null) {
                        // The entry already at the same module and path at the destination is
                        // passed along, or null when there is none.
                        SpaceFit.cost(remote.entry.size, remote.entry.md5, remoteByKey[remote.module to remote.relPath])
                    } else {
                        localByKey[c.key]?.let { item ->
                            item.size?.let { size ->
                                SpaceFit.cost(size, item.md5, item.relPath?.let { remoteByKey[moduleOf(item.kind) to it] })
                            }
                        }
                    }
                } else null
                // tooBig is computed for every candidate, including modules whose cost is null.
                c.copy(cost = cost, tooBig = SpaceFit.tooBig(cost, free))
            }
            return review.copy(candidates = candidates, storage = storage)
        }

        /**
         * This must stay the inverse of kindOfContent. BOOK and any other kind map to "library".
         */
        private fun moduleOf(kind: ContentPublisher.ShareKind) = when (kind) {
            ContentPublisher.ShareKind.MAP -> "maps"
            ContentPublisher.ShareKind.LAYER -> "annotations"
            ContentPublisher.ShareKind.WAYPOINT -> "waypoints"
            else -> "library"
        }

        fun sendsToServer(action: Action) =
            action != Action.REVIEW_MY_TEAM && action != Action.REVIEW_UNIT

        /** Who sent it and when, or null when neither is known. */
        fun attribution(e: SyncIndex.Entry): String? {
            val who = e.by?.callsign?.takeIf { it.isNotBlank() }
            val when_ = e.at?.let {
                // An unparsable timestamp is dropped, so the callsign alone is shown instead of an
                // error.
                runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()).format(WHEN) }.getOrNull()
            }
            // When neither is known the joined string is empty, so the result is null rather than
            // "".
            return listOfNotNull(who, when_).joinToString(" · ").ifBlank { null }
        }

        /**
         * A blank or missing title falls back to the file name without its extension, e.g.
         * "notes/route.json" gives "route".
         */
        fun titleOf(r: RemoteItem): String =
            r.entry.title?.takeIf { it.isNotBlank() } ?: r.fileName.substringBeforeLast('.')

        /** Now as ISO-8601 whole seconds. */
        fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    }

    /** A module whose listing wasn't read fresh — not the same as an empty one. */
    data class Gap(val scopeRoot: String, val module: String, val asOf: Long?)

    /** One file in a module of a scope. */
    data class RemoteItem(
        val scopeRoot: String,
        val module: String,
        val relPath: String,
        val entry: SyncIndex.Entry,
        /** Epoch millis of the listing this item was read from, if known. */
        val asOf: Long? = null,
    ) {
        /**
         * The full path is scopeRoot/module/relPath. copy rebuilds the same shape under its
         * destination root.
         */
        val path get() = joinRemotePath(joinRemotePath(scopeRoot, module), relPath)
        val fileName get() = relPath.substringAfterLast('/')
    }

    /** What reading a scope brought back: the items, and every module that couldn't be read fresh. */
    data class ScopeRead(val items: List<RemoteItem>, val gaps: List<Gap>)

    /** Everything under a scope folder — one listing per module. */
    suspend fun readScope(client: SyncClient, scopeRoot: String): List<RemoteItem> =
        readScopeChecked(client, scopeRoot).items

    /**
     * [readScope], keeping the gaps: a module whose listing isn't fresh must say so. From fresh
     * listings, titles of annotation and waypoint files are read and kept in the inventory.
     */
    suspend fun readScopeChecked(client: SyncClient, scopeRoot: String): ScopeRead {
        val out = mutableListOf<RemoteItem>()
        val gaps = mutableListOf<Gap>()
        for (module in MODULES) {
            val dir = joinRemotePath(scopeRoot, module)
            val read = inventories.read(client, dir)
            // Only a remembered listing carries a read time. Any other non-fresh read gives a gap
            // with a null asOf.
            val asOf = (read as? Inventory.Remembered)?.readAt
            // A remembered or otherwise stale listing still supplies its items, but the module is
            // reported as a gap.
            if (read !is Inventory.Fresh)
                gaps.add(Gap(scopeRoot, module, asOf))
            val fresh = mutableMapOf<String, SyncIndex.Entry>()
            // Only the file name, not the folder part of the relative path, decides whether the
            // module accepts an entry.
            val inv = read.entries.filterKeys { ServerFolders.accepts(module, it.substringAfterLast('/')) }
            inv.forEach { (rel, entry) ->
                val final = if (read is Inventory.Fresh) {
                    // Only a title newly found for an untitled entry is recorded. Those entries
                    // are written back below, so a later read doesn't download the file again.
                    withTitle(client, dir, module, rel, entry).also { if (it.title != null && entry.title == null) fresh[rel] = it }
                } else entry
                out.add(RemoteItem(scopeRoot, module, rel, final, asOf))
            }
            // Merge the titles found into the kept entries.
            if (fresh.isNotEmpty()) inventories.keep(dir, read.entries + fresh)
        }
        return ScopeRead(out, gaps)
    }

    /** Like [readScopeChecked], but from fresh listings only; a module without one is a gap. */
    private suspend fun freshScope(client: SyncClient, scopeRoot: String): ScopeRead {
        val out = mutableListOf<RemoteItem>()
        val gaps = mutableListOf<Gap>()
        for (module in MODULES) {
            val inv = inventories.fresh(client, joinRemotePath(scopeRoot, module))
            // Nothing is listed from a module without a fresh read, so callers that act on these
            // items never touch it.
            if (inv == null) { gaps.add(Gap(scopeRoot, module, null)); continue }
            inv.filterKeys { ServerFolders.accepts(module, it.substringAfterLast('/')) }.forEach { (rel, entry) ->
                out.add(RemoteItem(scopeRoot, module, rel, entry))
            }
        }
        return ScopeRead(out, gaps)
    }

    /** The peer lanes under [sharedTeamRoot]. */
    suspend fun lanes(client: SyncClient, sharedTeamRoot: String, ownLane: String?): List<String> =
        discoverPeerLanes(client, sharedTeamRoot, ownLane.orEmpty())

    /** Lane → callsign from each lane's device card; lanes without a callsign don't appear. */
    suspend fun laneCallsigns(client: SyncClient, lanes: List<String>): Map<String, String> =
        lanes.mapNotNull { lane ->
            UnitRoster.readCard(client, lane, workDir)?.callsign?.takeIf { it.isNotBlank() }?.let { lane to it }
        }.toMap()

    /** Directories under [sharedRoot], except those whose name starts with `_`. */
    suspend fun teamRoots(client: SyncClient, sharedRoot: String): List<String> =
        client.listRemote(sharedRoot).getOrNull()
            ?.filter { it.isDirectory && !it.name.startsWith("_") }
            ?.map { it.path } ?: emptyList()

    /** Local items whose MD5 is not in [exclude], as candidates. */
    fun localCandidates(local: List<ContentPublisher.LocalItem>, exclude: Set<String>): List<Candidate> =
        local.filter { it.md5 !in exclude }.map {
            Candidate("local:${it.kind}:${it.id}", it.kind, it.title, "on this device", it.category, it.md5, localId = it.id)
        }

    /** Remote items whose MD5 is not in [exclude], deduped by MD5, as candidates. */
    fun remoteCandidates(
        items: List<RemoteItem>,
        exclude: Set<String>,
        sourceLabel: (RemoteItem) -> String,
    ): List<Candidate> {
        val seen = mutableSetOf<String>()
        // Excluded MD5s are tested first, so they never claim a slot in seen. Of the rest, only
        // the first item with a given MD5 is kept.
        return items.filter { it.entry.md5 !in exclude && seen.add(it.entry.md5) }
            .map { r ->
                Candidate("remote:${r.path}", kindOf(r.module), titleOf(r),
                    detail = listOfNotNull(sourceLabel(r), attribution(r.entry)).joinToString(" · ").ifBlank { null },
                    category = if (r.module == "library") r.relPath.substringBeforeLast('/', "").substringAfterLast('/').ifBlank { null } else null,
                    md5 = r.entry.md5, remote = r, asOf = r.asOf)
            }
    }

    /** Merge sources, deduping by MD5 with the FIRST occurrence winning (callers order by preference). */
    fun merge(vararg lists: List<Candidate>): List<Candidate> {
        val seen = mutableSetOf<String>()
        // Candidates with a null MD5 are never deduplicated, and every one of them is kept.
        return lists.flatMap { it }.filter { c -> c.md5?.let { seen.add(it) } ?: true }
    }

    /**
     * Place [item] at the same relative path under [destRoot] — server side where the client can
     * copy, else download to a scratch file and upload, then record it in the destination's index.
     */
    suspend fun copy(client: SyncClient, item: RemoteItem, destRoot: String): Result<Unit> = runCatching {
        val dest = joinRemotePath(joinRemotePath(destRoot, item.module), item.relPath)
        if ("copy" in client.capabilities) {
            client.copyRemote(item.path, dest).getOrThrow()
        } else {
            // nanoTime keeps concurrent copies from sharing a scratch file. The finally block
            // deletes it even when the download or upload fails.
            val tmp = File(workDir, "copy-${System.nanoTime()}.tmp")
            try {
                client.download(item.path, tmp.absolutePath) { _, _ -> }.getOrThrow()
                client.upload(tmp.absolutePath, dest) { _, _ -> }.getOrThrow()
            } finally { tmp.delete() }
        }
        updateIndex(client, joinRemotePath(destRoot, item.module), item.module) {
            // The destination entry is stamped with the time of this copy, not the source's
            // time.
            it.put(item.relPath, item.entry.copy(at = nowIso()))
        }
    }

    /**
     * Remove [item] from the server. Unless [confirmed], the module must first be listed fresh.
     * A failed remove of a file that is no longer listed counts as [Removed.ALREADY_GONE].
     */
    suspend fun remove(client: SyncClient, item: RemoteItem, confirmed: Boolean = false): Result<Removed> = runCatching {
        val dir = joinRemotePath(item.scopeRoot, item.module)
        // Callers pass confirmed only after listing the module fresh themselves. This avoids a
        // second listing per item.
        if (!confirmed && inventories.fresh(client, dir) == null) {
            throw NotConfirmedException(Inventories.where(dir))
        }
        // Servers that keep the index on delete need no index edit from us.
        val reindex = "index-on-delete" !in client.capabilities
        val failure = client.removeFile(item.path).exceptionOrNull()
        val removed = if (failure == null) {
            Removed.REMOVED
        } else if (alreadyGone(client, item)) {
            Removed.ALREADY_GONE
        } else {
            // If the folder can't be listed, or still shows the file, the original failure
            // propagates and the index is left alone.
            throw failure
        }
        // The index is also edited for ALREADY_GONE, so a leftover entry for the missing file is
        // dropped.
        if (reindex) {
            updateIndex(client, dir, item.module) { it.remove(item.relPath) }
        }
        removed
    }

    /** True when the item's folder lists and the file isn't in it. */
    private suspend fun alreadyGone(client: SyncClient, item: RemoteItem): Boolean {
        // A listing that can't be read means "not known gone", never "gone".
        val listing = client.listRemote(item.path.substringBeforeLast('/')).getOrNull() ?: return false
        return listing.none { it.name == item.fileName }
    }

    /**
     * Remove every item with one of [md5s] from the unit's, teams' and lanes' shared scopes (and
     * from gold with [includeGold]). Modules that can't be listed fresh are reported, not touched.
     */
    suspend fun cleanupBelowGold(
        client: SyncClient,
        unitRoot: String,
        md5s: Set<String>,
        includeGold: Boolean = false,
    ): CleanupResult {
        // With no MD5s nothing is listed or removed, and no server call is made.
        if (md5s.isEmpty()) return CleanupResult(0, emptyList())
        val shared = joinRemotePath(unitRoot, "shared")
        val roots = buildList {
            // Gold, when included, is first in the list and is cleaned before the shared scopes.
            if (includeGold) add(0, RemoteScopePlanner.goldWriteRoot(unitRoot))
            add(joinRemotePath(shared, "_unit"))
            teamRoots(client, shared).forEach { t ->
                add(joinRemotePath(t, "_team"))
                lanes(client, t, ownLane = null).forEach { add(it) }
            }
        }
        var removed = 0
        val errors = mutableListOf<String>()
        for (root in roots) {
            val read = freshScope(client, root)
            // Each unchecked module becomes an error line. Copies there are left in place.
            read.gaps.forEach { errors += uncheckedLine(joinRemotePath(it.scopeRoot, it.module)) }
            for (item in read.items.filter { it.entry.md5 in md5s }) {
                remove(client, item, confirmed = true)
                    .onSuccess { removed++ }
                    .onFailure { e -> if (e is CancellationException) throw e; errors += "${titleOf(item)}: ${e.message ?: "remove failed"}" }
            }
        }
        return CleanupResult(removed, errors)
    }

    /** One module's removals through the module's own fresh read. */
    suspend fun removeFromModule(client: SyncClient, scopeRoot: String, module: String, md5s: Set<String>): CleanupResult {
        if (md5s.isEmpty()) return CleanupResult(0, emptyList())
        val dir = joinRemotePath(scopeRoot, module)
        val entries = inventories.fresh(client, dir) ?: return CleanupResult(0, listOf(uncheckedLine(dir)))
        var removed = 0
        val errors = mutableListOf<String>()
        for ((rel, entry) in entries) {
            if (entry.md5 !in md5s) continue
            remove(client, RemoteItem(scopeRoot, module, rel, entry), confirmed = true)
                .onSuccess { removed++ }
                .onFailure { e -> if (e is CancellationException) throw e; errors += "${rel.substringAfterLast('/')}: ${e.message ?: "remove failed"}" }
        }
        return CleanupResult(removed, errors)
    }

    data class CleanupResult(val removed: Int, val errors: List<String>)

    private fun uncheckedLine(dir: String): String =
        "couldn't check ${Inventories.where(dir)} — any copies there were left"

    /** Edit the module's index in [dir] through [RemoteIndex]. */
    private suspend fun updateIndex(
        client: SyncClient,
        dir: String,
        module: String,
        change: (MutableMap<String, SyncIndex.Entry>) -> Unit,
    ) {
        RemoteIndex.update(client, dir, module, workDir) { change(it) }
    }

    /**
     * For annotation and waypoint files without a title, download the file and read its title;
     * on any failure the entry stays as it was.
     */
    private suspend fun withTitle(
        client: SyncClient,
        dir: String,
        module: String,
        rel: String,
        entry: SyncIndex.Entry,
    ): SyncIndex.Entry {
        // && binds tighter than ||, so the entry is returned as is when it already has a title or
        // the module is neither annotations nor waypoints.
        if (entry.title != null || module != "annotations" && module != "waypoints") return entry
        val tmp = File(workDir, "art-${System.nanoTime()}.json")
        try {
            if (client.download(joinRemotePath(dir, rel), tmp.absolutePath) { _, _ -> }.isFailure) return entry
            val text = tmp.readText()
            val title = if (module == "annotations") {
                AnnotationSyncArtifact.parse(text)?.layer?.name
            } else {
                WaypointSyncArtifact.parse(text)?.title
            }
            // A file that parses but has no title gives a null title. readScopeChecked then
            // doesn't keep it.
            return entry.copy(title = title)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return entry
        } finally {
            tmp.delete()
        }
    }
}
