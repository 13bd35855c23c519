/*
 * Runs a pull-only sync round. run connects, lists each scope, and weighs every remote file
 * against the stored snapshot and the folder's remote index. It then downloads the chosen files
 * one by one through pull, which routes each file by module and records it in the snapshot via
 * record. pullPicked reuses that pull path on a client the caller has already connected. run
 * gathers counters and log lines in locals and turns them into one history entry; host-key and
 * pairing-code mismatches are rethrown without writing one. The top-level helpers find peer lane
 * directories and delete a remote tree depth-first.
 */
package com.quamevio.bastion.sync

import android.content.SharedPreferences
import android.net.Uri
import com.quamevio.bastion.BuildConfig
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGateDisarmedException
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.library.ImportHandler
import com.quamevio.bastion.library.ImportResult
import com.quamevio.bastion.maps.AnnotationMerger
import com.quamevio.bastion.maps.AnnotationSyncArtifact
import com.quamevio.bastion.maps.MapImportResult
import com.quamevio.bastion.maps.MapPackageRepository
import com.quamevio.bastion.maps.WaypointMerger
import com.quamevio.bastion.maps.WaypointSyncArtifact
import com.quamevio.bastion.sync.model.RemoteFile
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncLogItem
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.p2p.PairingCodeMismatchException
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Paths of the candidate peer lanes under [sharedTeamRoot].
 *
 * Every directory entry other than this device's own [ownDeviceId] lane and the
 * `_team` lane counts. Returns an empty list when the listing fails.
 */
suspend fun discoverPeerLanes(
    client: SyncClient,
    sharedTeamRoot: String,
    ownDeviceId: String,
): List<String> {
    // A failed listing adds no lanes instead of failing the round.
    val entries = client.listRemote(sharedTeamRoot).getOrNull() ?: return emptyList()
    return entries
        .filter { entry: RemoteFile ->
            entry.isDirectory && entry.name != "_team" && entry.name != ownDeviceId
        }
        .map { it.path }
}

/**
 * Depth-first removal of [root]: children are removed first, then the directory itself.
 * A failed listing counts as success; the first failed removal is returned as the failure.
 */
suspend fun deleteRemoteTree(client: SyncClient, root: String): Result<Unit> {
    // Non-local return: a directory that cannot be listed is treated as already gone, and
    // removeDir is not attempted.
    val entries = client.listRemote(root).getOrElse { return Result.success(Unit) }
    for (entry in entries) {
        val result = if (entry.isDirectory) deleteRemoteTree(client, entry.path)
        else client.removeFile(entry.path)
        // Stops at the first failing child, leaving its later siblings and the root in place.
        result.onFailure { return Result.failure(it) }
    }
    // Reached only after every child removal has succeeded.
    return client.removeDir(root)
}

/**
 * One pull round against a server: for every scope and module folder it reads the folder's
 * `.bastion-index.json`, decides against the last-synced snapshot ([SyncIndexStore]) what is new
 * or changed, and brings each file to where it belongs — books through the [ImportHandler], map
 * packages into the maps folder and [MapPackageRepository], waypoints and annotation layers through
 * their sync artefacts and mergers, provisioning bundles into [configDir]. Then module data
 * through its phase, and this device's lane card. The round is one [SyncHistoryEntry].
 */
class SyncRunner(
    private val clientFactory: (SyncServerProfile) -> SyncClient,
    private val prefs: SharedPreferences,
    private val importRoot: File,
    private val importer: ImportHandler,
    private val mapPackages: MapPackageRepository,
    private val annotationMerger: AnnotationMerger,
    private val waypointMerger: WaypointMerger,
    private val history: SyncHistoryRepository,
) {
    /** Peer lanes of the own team, under [root] (`<unit>/shared/<team>`). */
    data class PeerPull(val root: String, val ownLaneAnchor: String, val pullTeamShares: Boolean)

    /**
     * Handed to onStats only when run finishes without throwing. skippedUnchanged also counts
     * files that pull reported as SKIPPED.
     */
    data class PullStats(val newFiles: Int, val duplicates: Int, val skippedUnchanged: Int)

    /**
     * Snapshot keyed by server, scope and module. run reads it to decide transfers, and record
     * writes it.
     */
    private val index = SyncIndexStore(prefs)
    /**
     * Scratch folder for downloads that are deleted after import, and for the temporary lane card.
     */
    private val workDir = File(importRoot, "sync/incoming")

    /** One file to bring down. */
    private class Pending(val scope: String, val module: String, val rel: String, val file: RemoteFile, val remote: SyncIndex.Entry?)

    /**
     * Returns the entry it also adds to history. Cancellation, host-key mismatches and
     * pairing-code mismatches propagate instead; of these, only cancellation leaves a PARTIAL
     * entry. Any other exception ends the round as FAILED with the counts reached so far.
     */
    suspend fun run(
        profile: SyncServerProfile,
        activeProfile: OperationalProfile,
        remoteScopes: List<String>,
        peerPull: PeerPull? = null,
        enterpriseLane: String? = null,
        moduleDataSync: ModuleDataSync.Phase? = null,
        onStats: ((PullStats) -> Unit)? = null,
        onProgress: (SyncProgress) -> Unit,
    ): SyncHistoryEntry {
        val startedAt = System.currentTimeMillis()
        val client = clientFactory(profile)
        val items = mutableListOf<SyncLogItem>()
        val errors = mutableListOf<String>()
        var downloaded = 0
        var duplicates = 0
        var skipped = 0
        var bytes = 0L
        /**
         * Local builder so that each exit path snapshots the counters at that moment. toList
         * copies items so later additions cannot change an entry already built.
         */
        fun entry(outcome: SyncOutcome, error: String?) = SyncHistoryEntry(
            timestamp = startedAt, serverId = profile.id, transport = profile.transport,
            filesDownloaded = downloaded, filesUploaded = 0, bytesTransferred = bytes,
            durationMs = System.currentTimeMillis() - startedAt, outcome = outcome,
            errorMessage = error, items = items.toList(), skipped = skipped,
        )
        /**
         * Set before connect and cleared in finally, so the flag is reset even when connect
         * throws.
         */
        NetworkGate.setTransferring(true)
        try {
            onProgress(SyncProgress("Connecting", profile.host))
            // getOrThrow turns a connect failure into an exception for the outer catches.
            client.connect(profile).getOrThrow()
            HostingMemory.save(prefs, profile.id, client.hosting)
            ServerSpaceMemory.save(prefs, profile.id, client.storage)
            workDir.mkdirs()

            // Copied so peer lanes can be appended without touching the caller's list.
            val scopes = remoteScopes.toMutableList()
            if (peerPull != null && peerPull.pullTeamShares) {
                // Discovered lanes then go through the same module loop as the configured scopes.
                scopes += discoverPeerLanes(client, peerPull.root, peerPull.ownLaneAnchor)
            }
            onProgress(SyncProgress("Reading the server", profile.host))
            val pending = mutableListOf<Pending>()
            // Holds name|size keys of every installer listed, whether or not it gets pulled.
            val installers = mutableSetOf<String>()
            for (scope in scopes) {
                // Depth 0 yields only files at the scope root. A .bpb file there is queued as a
                // config bundle with no remote index entry.
                for (f in listTree(client, scope, depth = 0)) {
                    if (f.name.endsWith(".bpb")) pending += Pending(scope, CONFIG, f.name, f, null)
                }
                for (module in MODULES) {
                    val dir = joinRemotePath(scope, module)
                    // Goes up to three folder levels below the module folder and keeps only names
                    // that ServerFolders accepts for that module.
                    val files = listTree(client, dir, depth = 3).filter { ServerFolders.accepts(module, it.name) }
                    if (module == SyncIndex.MODULE_APPS) files.forEach { installers += "${it.name}|${it.sizeBytes}" }
                    if (files.isEmpty()) continue
                    val remoteIndex = RemoteIndex.read(client, dir, workDir).orEmpty()
                    val synced = index.load(profile.id, scope, module)
                    for (f in files) {
                        // If dir is x/library and the path is x/library/A/b.epub, rel is A/b.epub.
                        val rel = f.path.removePrefix(dir).trimStart('/')
                        val known = synced[rel]
                        // moved is true for a file never synced, or when its size or its
                        // second-truncated modification time differs from the snapshot. A server
                        // reporting time 0 gives null on both sides, so time alone never flags
                        // such a file.
                        val moved = known == null || known.size != f.sizeBytes || known.at != isoOf(f.modifiedAtMs)
                        // Also weighs the stored md5 against the remote index. Files not
                        // transferred count as skipped.
                        if (SyncIndex.shouldTransfer(rel, known?.md5, remoteIndex, moved)) {
                            pending += Pending(scope, module, rel, f, remoteIndex[rel])
                        } else skipped++
                    }
                }
            }
            // Overwrites the stored installer set even when this round pulls none.
            ServerInstallers(prefs).set(installers)
            // Gives the importer, before any import runs, the folder path of each library file
            // (its rel without the file name).
            importer.beginFolderBatch(
                pending.filter { it.module == SyncIndex.MODULE_LIBRARY }.map { it.rel.split('/').dropLast(1) },
            )

            // The total comes from listing sizes, so it includes files that end up as duplicates
            // or failures.
            val totalBytes = pending.sumOf { it.file.sizeBytes }
            var doneBytes = 0L
            // ensureActive before each file means a cancel takes effect between downloads and
            // reaches the outer CancellationException catch.
            pending.forEachIndexed { i, p ->
                currentCoroutineContext().ensureActive()
                val title = p.remote?.title ?: p.file.name
                onProgress(SyncProgress("Pulling", p.file.name, i + 1, pending.size, doneBytes, totalBytes))
                val where = Inventories.where(joinRemotePath(p.scope, p.module))
                try {
                    // onBytes reports bytes of the current file; adding doneBytes turns that into
                    // whole-round progress.
                    val got = pull(client, profile, activeProfile, p) { done ->
                        onProgress(SyncProgress("Pulling", p.file.name, i + 1, pending.size, doneBytes + done, totalBytes))
                    }
                    when (got) {
                        Got.NEW -> {
                            downloaded++
                            bytes += p.file.sizeBytes
                            // Config bundles are logged as settings; other modules take their kind
                            // from SyncIndex.
                            items += SyncLogItem(SyncLogItem.Action.PULLED, if (p.module == CONFIG) "settings" else SyncIndex.kindOf(p.module), title, where)
                        }
                        Got.DUPLICATE -> duplicates++
                        Got.SKIPPED -> skipped++
                    }
                } catch (e: CancellationException) {
                    // Cancellation and a hosting end abort the round. Any other failure on one
                    // file only adds an error line, and the loop continues.
                    throw e
                } catch (e: HostingEndedException) {
                    throw e
                } catch (e: MapNotReadyException) {
                    // A map that is not ready becomes a pending note with its queue position and,
                    // if a delay is given, an absolute retry time: for example, 30 s becomes now +
                    // 30000 ms.
                    errors += PendingNote.line(p.file.name, e.status.position,
                        e.retryAfterSeconds?.let { System.currentTimeMillis() + it * 1000 })
                } catch (e: Exception) {
                    errors += "${p.file.name}: ${e.message ?: e.javaClass.simpleName}"
                }
                // Advanced for failed files too, so the progress figure keeps moving.
                doneBytes += p.file.sizeBytes
            }

            // Runs after the file loop over the same scopes, peer lanes included, and folds its
            // log, errors and counts into the round.
            moduleDataSync?.let { phase ->
                onProgress(SyncProgress("Tool data", profile.host))
                val pulled = phase.run(client, scopes)
                items += pulled.log
                errors += pulled.errors
                downloaded += pulled.downloaded
                bytes += pulled.bytes
            }
            // Needs both an enterprise lane and a peer pull. The card's path is built from
            // peerPull, not from enterpriseLane's value.
            if (enterpriseLane != null && peerPull != null) {
                writeLaneCard(client, joinRemotePath(peerPull.root, peerPull.ownLaneAnchor))
                    .onFailure { errors += "Lane card: ${it.message ?: it.javaClass.simpleName}" }
            }
            onStats?.invoke(PullStats(downloaded, duplicates, skipped))
            // Any error line, including pending map notes and a lane-card failure, makes the round
            // PARTIAL. Errors are joined with newlines.
            val done = entry(if (errors.isEmpty()) SyncOutcome.SUCCESS else SyncOutcome.PARTIAL,
                errors.joinToString("\n").ifEmpty { null })
            history.add(done)
            return done
        } catch (e: CancellationException) {
            // NonCancellable lets the suspending history write finish although the coroutine is
            // cancelled.
            withContext(NonCancellable) { history.add(entry(SyncOutcome.PARTIAL, SyncStop.line())) }
            throw e
        } catch (e: HostKeyUnverifiedException) {
            throw e
        } catch (e: HostKeyMismatchException) {
            throw e
        } catch (e: PairingCodeMismatchException) {
            throw e
        } catch (e: Exception) {
            // A hosting end stores the client's hosting state again before the FAILED entry is
            // written.
            if (e is HostingEndedException) HostingMemory.save(prefs, profile.id, client.hosting)
            val failed = entry(SyncOutcome.FAILED, e.message ?: e.javaClass.simpleName)
            withContext(NonCancellable) { history.add(failed) }
            return failed
        } finally {
            // Runs on every exit, including a failed connect.
            NetworkGate.setTransferring(false)
            client.disconnect()
        }
    }

    /**
     * Brings the [picked] items down through [client] (connected) and files them as a sync does:
     * a log line for each new one, an error line for each failure. Returns the bytes brought.
     */
    suspend fun pullPicked(
        client: SyncClient,
        profile: SyncServerProfile,
        activeProfile: OperationalProfile,
        picked: List<ShareCurator.RemoteItem>,
        log: MutableList<SyncLogItem>,
        errors: MutableList<String>,
        onProgress: (SyncProgress) -> Unit,
    ): Long {
        // The caller owns the connection: this function neither connects, disconnects nor sets
        // NetworkGate.
        workDir.mkdirs()
        var bytes = 0L
        for (r in picked) {
            val title = ShareCurator.titleOf(r)
            onProgress(SyncProgress("Pulling", title))
            // Builds a Pending with modification time 0, so record stores a null time for these
            // items.
            val p = Pending(r.scopeRoot, r.module, r.relPath, RemoteFile(r.fileName, r.path, r.entry.size, 0L, false), r.entry)
            try {
                // Only NEW adds bytes and a log line; duplicates and skips pass silently.
                if (pull(client, profile, activeProfile, p) {} == Got.NEW) {
                    bytes += r.entry.size
                    log += SyncLogItem(SyncLogItem.Action.PULLED, SyncIndex.kindOf(r.module), title, Inventories.where(joinRemotePath(r.scopeRoot, r.module)))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure, a hosting end included, becomes an error line, and the loop
                // moves on.
                errors += "$title: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        return bytes
    }

    /**
     * NEW counts as downloaded, DUPLICATE as already present, and SKIPPED as neither.
     */
    private enum class Got { NEW, DUPLICATE, SKIPPED }

    /** Brings one file down to where it belongs and records it in the snapshot. */
    private suspend fun pull(
        client: SyncClient,
        profile: SyncServerProfile,
        activeProfile: OperationalProfile,
        p: Pending,
        onBytes: (Long) -> Unit,
    ): Got {
        val name = p.file.name
        // A blank md5 is treated as absent.
        val remoteMd5 = p.remote?.md5?.takeIf { it.isNotBlank() }
        // Maps with a known md5 are settled before downloading. Refused ones are left out of the
        // snapshot, and ones needing no download are recorded as duplicates.
        if (p.module == SyncIndex.MODULE_MAPS && remoteMd5 != null) {
            if (mapPackages.refusedBySync(remoteMd5, name)) return Got.SKIPPED
            if (mapPackages.skipSyncDownload(remoteMd5, name)) {
                record(profile, p, remoteMd5)
                return Got.DUPLICATE
            }
        }
        // Maps, apps and config files land in their final place. Other modules go to a
        // nanoTime-prefixed scratch file, so equal names do not collide.
        val dest = when (p.module) {
            SyncIndex.MODULE_MAPS -> File(importRoot, "maps/$name")
            SyncIndex.MODULE_APPS -> File(importRoot, "apps/$name").also { it.parentFile?.mkdirs() }
            CONFIG -> File(configDir(importRoot), name)
            else -> File(workDir, "${System.nanoTime()}-$name")
        }
        // A failed download throws before anything is recorded.
        client.download(p.file.path, dest.absolutePath) { done, _ -> onBytes(done) }.getOrThrow()
        // Without a remote md5 the downloaded file is hashed. If hashing yields null, an empty
        // string is stored.
        val md5 = remoteMd5 ?: SyncIndex.fileMd5(dest).orEmpty()
        val got = try {
            when (p.module) {
                // A rejected book is recorded before throwing, so it is not fetched again while
                // unchanged. A failed import is not recorded.
                SyncIndex.MODULE_LIBRARY -> {
                    val folders = p.rel.split('/').dropLast(1)
                    // Folders come from rel without its file name: A/B/c.epub gives [A, B].
                    when (val r = importer.importFromSync(Uri.fromFile(dest), activeProfile, folders, name, adoptLayout())) {
                        is ImportResult.Success -> Got.NEW
                        is ImportResult.Duplicate -> Got.DUPLICATE
                        is ImportResult.Rejected -> { record(profile, p, md5); throw IOException(r.reason) }
                        is ImportResult.Failed -> throw IOException(r.reason)
                    }
                }
                // Imports the file where it landed. Any result other than Duplicate, Rejected or
                // Failed counts as NEW, and a rejection is recorded as for books.
                SyncIndex.MODULE_MAPS -> when (val r = mapPackages.ingestInPlace(dest, activeProfile)) {
                    is MapImportResult.Duplicate -> Got.DUPLICATE
                    is MapImportResult.Rejected -> { record(profile, p, md5); throw IOException(r.reason) }
                    is MapImportResult.Failed -> throw IOException(r.reason)
                    else -> Got.NEW
                }
                SyncIndex.MODULE_WAYPOINTS -> {
                    // A file parse rejects becomes an IOException that the caller logs.
                    val parsed = WaypointSyncArtifact.parse(dest.readText()) ?: throw IOException("not a waypoint file")
                    waypointMerger.merge(parsed)
                    Got.NEW
                }
                SyncIndex.MODULE_ANNOTATIONS -> {
                    val parsed = AnnotationSyncArtifact.parse(dest.readText()) ?: throw IOException("not an annotation layer")
                    annotationMerger.merge(parsed)
                    Got.NEW
                }
                else -> Got.NEW
            }
        } finally {
            // Scratch copies are deleted whether the import succeeded or threw; map, config and
            // app files stay where they landed.
            if (p.module != SyncIndex.MODULE_MAPS && p.module != CONFIG && p.module != SyncIndex.MODULE_APPS) dest.delete()
        }
        // Reached only without an exception, so failed files stay out of the snapshot unless
        // recorded above as rejected.
        record(profile, p, md5)
        return got
    }

    /**
     * Replaces the snapshot entry for this rel with size and time from the listing, which the next
     * round's moved check compares against.
     */
    private fun record(profile: SyncServerProfile, p: Pending, md5: String) {
        index.put(profile.id, p.scope, p.module, p.rel, SyncIndex.Entry(
            md5 = md5, size = p.file.sizeBytes, kind = SyncIndex.kindOf(p.module),
            title = p.remote?.title, at = isoOf(p.file.modifiedAtMs),
        ))
    }

    /**
     * Either the preference or an unlocked enterprise license turns this on.
     */
    private fun adoptLayout(): Boolean =
        prefs.getBoolean("sync_adopt_incoming_layout", false) || LicenseManager(prefs).isEnterpriseUnlocked()

    /** This device's card in its lane, in the [UnitRoster] format. */
    private suspend fun writeLaneCard(client: SyncClient, lane: String): Result<Unit> = runCatching {
        // runCatching turns any failure, from loading the identity to the upload, into a failed
        // Result.
        val me = EnterpriseIdentityStore(prefs).load()
        val card = JSONObject()
            .put("callsign", me.callsign)
            .put("role", me.role.name)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("lastSeen", System.currentTimeMillis())
            .put("settingsApplied", prefs.getLong("provisioning_settings_applied_at", 0L))
        val tmp = File(workDir, "card-${System.nanoTime()}.json")
        try {
            tmp.writeText(card.toString())
            client.upload(tmp.absolutePath, joinRemotePath(lane, "device.json")) { _, _ -> }.getOrThrow()
        } finally {
            // The temporary card is removed whether or not the upload succeeded.
            tmp.delete()
        }
    }

    /** Files under [dir], [depth] folder levels down; a folder that is not there holds none. */
    private suspend fun listTree(client: SyncClient, dir: String, depth: Int): List<RemoteFile> {
        // A hosting end or a disarmed network gate propagates and aborts the round; any other
        // listing error reads as an empty folder.
        val entries = client.listRemote(dir).getOrElse { e ->
            if (e is HostingEndedException || e is NetworkGateDisarmedException) throw e
            return emptyList()
        }
        // Dot-prefixed entries are hidden. Directories past the depth limit are dropped, so depth
        // 0 returns only the top-level files.
        return entries.filterNot { it.name.startsWith(".") }.flatMap {
            when {
                !it.isDirectory -> listOf(it)
                depth > 0 -> listTree(client, it.path, depth - 1)
                else -> emptyList()
            }
        }
    }

    companion object {
        private const val CONFIG = "config"
        /**
         * Sets the module order within each scope; config is handled separately.
         */
        private val MODULES = listOf(
            SyncIndex.MODULE_LIBRARY, SyncIndex.MODULE_MAPS, SyncIndex.MODULE_WAYPOINTS,
            SyncIndex.MODULE_ANNOTATIONS, SyncIndex.MODULE_APPS,
        )

        /** Where pulled provisioning bundles wait for [com.quamevio.bastion.sync.provisioning.ProvisioningApplier]. */
        fun configDir(importRoot: File) = File(importRoot, "sync/config")

        /**
         * Truncated to whole seconds, so a millisecond listing time compares equal to the stored
         * value. Zero or negative means unknown and gives null.
         */
        private fun isoOf(ms: Long): String? =
            if (ms > 0) Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString() else null
    }
}
