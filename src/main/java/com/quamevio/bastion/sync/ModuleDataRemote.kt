package com.quamevio.bastion.sync

import com.quamevio.bastion.modules.ModuleData
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The remote side of the module-data lane.
 *
 * Layout, paths and the marker schema live with [ModuleDataLayout]; the
 * exported data with [ModuleData]; triage decisions with [ShareCurator].
 */
object ModuleDataRemote {

    /** The module name gaps of this lane are reported under. */
    const val GAP_MODULE = "tools"

    /**
     * The module ids present under a [scopeRoot]'s `tools/`, sorted, or
     * an empty list when the listing fails. [ModuleDataLayout.validId]
     * keeps stray folders lying in `tools/` out of the results.
     */
    suspend fun moduleIds(client: SyncClient, scopeRoot: String): List<String> =
        client.listRemote(ModuleDataLayout.toolsDir(scopeRoot))
            .getOrNull()
            ?.filter { it.isDirectory && ModuleDataLayout.validId(it.name) }
            ?.map { it.name }
            ?.sorted()
            ?: emptyList()

    /**
     * Publishable data under [scopeRoot]'s `tools/`, one
     * [ShareCurator.RemoteItem] per module that has an index entry.
     *
     * When the listing fails, the module ids [inventories] kept under
     * `tools/` are read instead, and one [ShareCurator.Gap] is added,
     * stamped with the newest kept read time (null when nothing is kept).
     * Every module whose read is not fresh adds a gap too, stamped with
     * its remembered read time when there is one.
     */
    suspend fun readScopeChecked(
        client: SyncClient,
        scopeRoot: String,
        inventories: Inventories,
    ): ShareCurator.ScopeRead {
        val toolsDir = ModuleDataLayout.toolsDir(scopeRoot)
        val ids = inventories.list(client, toolsDir)
            ?.filter { it.isDirectory && ModuleDataLayout.validId(it.name) }?.map { it.name }
        // Kept inventories are consulted only when the listing failed.
        val keepsForGap = if (ids == null) inventories.keptUnder(toolsDir) else emptyMap()
        val gaps = mutableListOf<ShareCurator.Gap>()
        // A failed listing adds exactly one gap, stamped with the newest kept readAt, or null when
        // nothing is kept.
        if (ids == null) gaps.add(
            ShareCurator.Gap(
                scopeRoot,
                GAP_MODULE,
                keepsForGap.values.maxOfOrNull { it.readAt },
            ),
        )
        // When listing failed, fall back to the module ids whose folders
        // were kept under `tools/`.
        val moduleIds = ids ?: keepsForGap.keys
            .map { it.trimEnd('/').substringAfterLast('/') }
            .filter { ModuleDataLayout.validId(it) }

        // Sorting keeps item and gap order stable whatever order the listing or kept map returns.
        val items = moduleIds.sorted().mapNotNull { id ->
            val read = inventories.read(client, ModuleDataLayout.moduleDir(scopeRoot, id))
            // A non-fresh read still supplies its entries. A Remembered read with an entry yields
            // both a gap and an item carrying its readAt.
            if (read !is Inventory.Fresh) {
                gaps += ShareCurator.Gap(
                    scopeRoot,
                    GAP_MODULE,
                    (read as? Inventory.Remembered)?.readAt,
                )
            }
            // A module without an index entry gives no item, but any gap it added stays.
            val entry = read.entries[ModuleDataLayout.dataName(id)] ?: return@mapNotNull null
            ShareCurator.RemoteItem(
                scopeRoot = scopeRoot,
                module = ModuleDataLayout.indexModule(id),
                relPath = ModuleDataLayout.dataName(id),
                entry = entry,
                asOf = (read as? Inventory.Remembered)?.readAt,
            )
        }
        return ShareCurator.ScopeRead(items, gaps)
    }

    /** [readScopeChecked]'s items alone, for callers with no gap policy. */
    suspend fun readScope(
        client: SyncClient,
        scopeRoot: String,
        workDir: File,
        inventories: Inventories = Inventories(workDir),
    ): List<ShareCurator.RemoteItem> = readScopeChecked(client, scopeRoot, inventories).items

    /**
     * Installable data under [scopeRoot]'s `tools/`, tagged with a
     * lane/team slot. A module is reported when its folder holds an
     * indexed data file or a readable withdrawn marker; folders that
     * cannot be listed are skipped.
     */
    suspend fun readFound(
        client: SyncClient,
        scopeRoot: String,
        lane: String,
        team: String?,
        workDir: File,
    ): List<ModuleDataLayout.Found> = moduleIds(client, scopeRoot).mapNotNull { id ->
        readFolder(client, scopeRoot, id, lane, team, workDir)
    }

    private suspend fun readFolder(
        client: SyncClient,
        scopeRoot: String,
        id: String,
        lane: String,
        team: String?,
        workDir: File,
    ): ModuleDataLayout.Found? {
        val dir = ModuleDataLayout.moduleDir(scopeRoot, id)
        // Data file and marker presence both come from this one listing.
        val names = client.listRemote(dir).getOrNull()
            ?.filter { !it.isDirectory }?.map { it.name }?.toSet()
        // An unlistable folder gives an empty name set, so neither the index nor the marker is
        // read and the folder yields null.
        val entry = if (ModuleDataLayout.dataName(id) in names.orEmpty()) {
            RemoteIndex.read(client, dir, workDir)?.get(ModuleDataLayout.dataName(id))
        } else {
            null // No data file: the index is not read.
        }
        val marker = if (".withdrawn.json" in names.orEmpty()) {
            readMarker(client, scopeRoot, id, workDir)
        } else {
            null
        }
        // A folder is reported only with an indexed data file, a readable marker, or both.
        if (entry == null && marker == null) return null
        return ModuleDataLayout.Found(
            moduleId = id,
            scopeRoot = scopeRoot,
            lane = lane,
            team = team,
            entry = entry,
            marker = marker,
        )
    }

    // A marker that fails to download or parse reads as no marker;
    // cancellation still propagates.
    private suspend fun readMarker(
        client: SyncClient,
        scopeRoot: String,
        id: String,
        workDir: File,
    ): ModuleDataLayout.Marker? {
        workDir.mkdirs()
        // The nanoTime suffix gives each call its own temp file, and that file is deleted in
        // finally.
        val tmp = File(workDir, ".marker-rd-${System.nanoTime()}.tmp")
        return try {
            val downloaded = client.download(
                ModuleDataLayout.markerPath(scopeRoot, id), tmp.absolutePath,
            ) { _, _ -> }.isSuccess
            // A reported success with no file on disk still reads as no marker.
            if (downloaded && tmp.isFile) ModuleDataLayout.parseMarker(tmp.readText()) else null
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it must be caught and rethrown before the
            // general catch.
            throw e
        } catch (e: Exception) {
            null
        } finally {
            tmp.delete()
        }
    }

    /**
     * Upload → index → marker removal. The data file is uploaded only
     * when the remote copy differs; the index entry is kept as it is when
     * the data is unchanged. A withdrawn marker in the folder is removed
     * last, and a failed removal is reported as an [IOException].
     */
    suspend fun upload(
        client: SyncClient,
        workDir: File,
        id: String,
        targetRoot: String,
        exported: ModuleData.Exported,
        title: String?,
        by: SyncIndex.By?,
    ): ModuleDataSync.Published {
        val dir = ModuleDataLayout.moduleDir(targetRoot, id)
        val dataName = ModuleDataLayout.dataName(id)
        // A failed listing yields an empty set, so the data counts as changed and marker removal
        // is skipped.
        val names = client.listRemote(dir).getOrNull()?.map { it.name }?.toSet().orEmpty()
        val index = RemoteIndex.read(client, dir, workDir)
        // The upload is skipped only when the listing shows the data file and its index entry's
        // md5 equals the exported dataId; a missing entry or index forces a fresh upload.
        val unchanged = dataName in names && index?.get(dataName)?.md5 == exported.dataId
        if (!unchanged) {
            // getOrThrow stops here on a failed upload, before the index or marker is touched.
            client.upload(exported.file.absolutePath, joinRemotePath(dir, dataName)) { _, _ -> }
                .getOrThrow()
        }
        val today = ModuleDataLayout.nowIso()
        RemoteIndex.update(client, dir, ModuleDataLayout.indexModule(id), workDir, index) { fresh ->
            val previous = fresh[dataName]
            // An unchanged upload keeps the previous entry whole, including its published date;
            // otherwise the new entry is built with the previous one passed in.
            fresh[dataName] = if (unchanged && previous != null) previous else {
                ModuleDataLayout.entry(
                    md5 = exported.dataId,
                    size = exported.size,
                    title = title ?: id,
                    by = by,
                    at = today,
                    moduleId = id,
                    schemaVersion = exported.schemaVersion,
                    count = exported.count,
                    previous = previous,
                )
            }
        }
        // Marker removal comes after upload and index update, so any earlier failure leaves the
        // folder still marked withdrawn.
        if (".withdrawn.json" in names) {
            client.removeFile(ModuleDataLayout.markerPath(targetRoot, id)).onFailure { e ->
                throw IOException(
                    "published, but the withdrawn mark could not be removed: " +
                        (e.message ?: "refused"),
                )
            }
        }
        // bytes is 0 when unchanged, otherwise exported.size.
        return ModuleDataSync.Published(
            moduleId = id,
            title = title ?: id,
            dataId = exported.dataId,
            unchanged = unchanged,
            bytes = if (unchanged) 0L else exported.size,
        )
    }

    /**
     * Withdraw a module folder's entry: marker first, data file removal
     * second, index trim last — the trim is skipped when the server
     * updates its indexes on delete.
     */
    suspend fun withdraw(
        client: SyncClient,
        workDir: File,
        item: ShareCurator.RemoteItem,
        by: SyncIndex.By?,
    ) {
        // Rejected before anything is written locally or remotely.
        val id = ModuleDataLayout.moduleIdOf(item.module)
            ?: throw IOException("not a module's data")
        workDir.mkdirs()
        val marker = File(workDir, ".withdrawn.json")
        try {
            marker.writeText(
                ModuleDataLayout.markerJson(
                    ModuleDataLayout.Marker(
                        at = System.currentTimeMillis(),
                        by = by,
                        dataId = item.entry.md5,
                    ),
                ),
            )
            // The marker goes up before the data file is removed; if this upload fails, nothing is
            // removed. The local copy is deleted either way.
            client.upload(marker.absolutePath, ModuleDataLayout.markerPath(item.scopeRoot, id)) { _, _ -> }
                .getOrThrow()
        } finally {
            marker.delete()
        }
        // Also decides whether a removal error can ever be tolerated below.
        val erasesIndexes = "index-on-delete" in client.capabilities
        val removal = client.removeFile(item.path)
        // If the listing itself fails, deleted is false and the removal error is rethrown.
        if (removal.isFailure) {
            val removalError = removal.exceptionOrNull()
            // The file counts as removed only when a fresh listing of the
            // module folder no longer shows it.
            val deleted = client.listRemote(ModuleDataLayout.moduleDir(item.scopeRoot, id))
                .getOrNull()?.none { it.name == item.fileName } == true
            // A failed removal is tolerated only when the file is gone and
            // the index still has to be trimmed here.
            if (erasesIndexes || !deleted) throw removalError!!
        }
        if (erasesIndexes) return // The server trims the index on delete.
        RemoteIndex.update(
            client,
            ModuleDataLayout.moduleDir(item.scopeRoot, id),
            item.module,
            workDir,
        ) { it.remove(item.relPath) }
    }
}
