package com.quamevio.bastion.sync

import android.content.Context
import com.quamevio.bastion.core.enterprise.EnterpriseIdentity
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.modules.ModuleData
import com.quamevio.bastion.modules.ModuleDataCalls
import com.quamevio.bastion.modules.ModuleDataHandOver
import com.quamevio.bastion.modules.ModuleHost
import com.quamevio.bastion.sync.model.SyncLogItem
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Module app data over the sync server - the wire half. The layout
 * decisions are [ModuleDataLayout]; the what-you-hold ledger is
 * [ModuleDataInbox]; the module's side is [ModuleDataCalls].
 */
class ModuleDataSync(
    private val calls: ModuleDataCalls,
    private val inbox: ModuleDataInbox,
    private val workDir: File,
) {

    /** What a publish actually did. */
    data class Published(
        val moduleId: String,
        val title: String,
        val dataId: String,
        val unchanged: Boolean,
        val bytes: Long,
    )

    /** One scope root to read, with its lane and, for a team lane, its team. */
    data class Place(val root: String, val lane: String, val team: String?)

    companion object {

        /**
         * This is used as the kind in every log item this class writes.
         */
        const val KIND_LOG = "tool data"

        /**
         * The place to read for [root], or null for a team lane when the
         * viewer is a gold admin.
         */
        fun placeOf(
            root: String,
            remoteRoot: String,
            enterprise: Boolean,
            gold: Boolean,
            wifiDirect: Boolean,
        ): Place? {
            val lane = ModuleDataLayout.laneOf(root, remoteRoot, enterprise, wifiDirect)
            if (lane == "team") {
                // Returning null makes Phase.run drop the place through mapNotNull, so a gold
                // admin never reads team lanes here.
                if (gold) return null
                return Place(root, lane, ModuleDataLayout.teamOf(root))
            }
            return Place(root, lane, null)
        }

        /** Builds the module-data phase of a sync with [server], as seen by [enterprise]. */
        fun phase(
            context: Context,
            server: SyncServerProfile,
            enterprise: EnterpriseIdentity?,
            workDir: File,
        ): Phase {
            val host = ModuleHost.get(context)
            val isDirect = server.transport == Transport.WIFI_DIRECT
            val isGold = enterprise?.role == EnterpriseRole.GOLD_ADMIN
            // The teams the viewer belongs to: the granted ones and the own team, trimmed, blanks dropped.
            val myTeams = if (enterprise == null) {
                // Without an enterprise identity the viewer has no teams. For example, grants with
                // teams " Alpha ", null and "" plus a teamName of " " give {"Alpha"}.
                emptySet()
            } else {
                (enterprise.grants.mapNotNull { it.team?.trim()?.takeIf { t -> t.isNotEmpty() } } +
                    enterprise.teamName.trim())
                    .filter { it.isNotEmpty() }.toSet()
            }
            // Unlike the HTTPS flag, the Wi-Fi Direct flag is passed to placeOf, where it decides
            // the lane.
            return Phase(
                ModuleDataSync(host.data, ModuleDataInbox.of(context), workDir),
                ModuleDataHandOver.of(context),
                https = server.transport == Transport.HTTPS,
                myTeams = myTeams,
            ) { root ->
                placeOf(root, server.remotePath, enterprise != null, isGold, isDirect)
            }
        }

        /** A readable reason for a failed module call. */
        fun why(f: ModuleData.Result.Failed): String = when (f.failure) {
            ModuleData.Failure.NOT_ALLOWED -> "the module is not let in"
            ModuleData.Failure.UNSUPPORTED -> "the module cannot share its data"
            ModuleData.Failure.NO_ANSWER -> "the module did not answer"
            ModuleData.Failure.TOO_LARGE -> "its data is larger than 32 MB"
            ModuleData.Failure.BAD_ANSWER -> "the module's answer could not be read"
            // Statuses not listed fall back to a generic refusal.
            ModuleData.Failure.MODULE_STATUS -> when (f.status) {
                1 -> "the module is locked"
                5 -> "the module cannot read this version of the data"
                6 -> "the module could not read the file"
                8 -> "the module no longer has that item"
                else -> "the module said no"
            }
            ModuleData.Failure.LOCAL_IO -> "BASTION could not keep the file"
        }
    }

    /** Over HTTPS, module data moves only when the server announces the "tools" capability. */
    fun serverCarries(client: SyncClient, https: Boolean): Boolean =
        !https || client.capabilities.contains("tools")

    suspend fun moduleIds(client: SyncClient, scopeRoot: String): List<String> =
        ModuleDataRemote.moduleIds(client, scopeRoot)

    suspend fun readScope(
        client: SyncClient,
        scopeRoot: String,
        inventories: Inventories = Inventories(workDir),
    ): List<ShareCurator.RemoteItem> = ModuleDataRemote.readScope(client, scopeRoot, workDir, inventories)

    suspend fun readScopeChecked(
        client: SyncClient,
        scopeRoot: String,
        inventories: Inventories,
    ): ShareCurator.ScopeRead = ModuleDataRemote.readScopeChecked(client, scopeRoot, inventories)

    suspend fun readFound(
        client: SyncClient,
        scopeRoot: String,
        lane: String,
        team: String?,
    ): List<ModuleDataLayout.Found> = ModuleDataRemote.readFound(client, scopeRoot, lane, team, workDir)

    /** Publish one module's data to [targetRoot]. */
    suspend fun publish(
        client: SyncClient,
        packageName: String,
        targetRoot: String,
        by: SyncIndex.By,
        itemIds: List<String>? = null,
        title: String? = null,
    ): Result<Published> {
        val profile = when (val r = calls.profile(packageName)) {
            is ModuleData.Result.Ok -> r.value
            is ModuleData.Result.Failed -> return Result.failure(IOException(why(r)))
        }
        val moduleId = profile.moduleId
        // The id is used both as a local file name and in server paths, so it is checked before
        // anything is written.
        if (!ModuleDataLayout.validId(moduleId)) {
            return Result.failure(IOException("its module name cannot be used on a server"))
        }
        // The work directory may not exist yet, and the export writes into it.
        workDir.mkdirs()
        val file = File(workDir, ModuleDataLayout.dataName(moduleId))
        try {
            val exported = when (val r = calls.export(packageName, itemIds, file)) {
                is ModuleData.Result.Ok -> r.value
                is ModuleData.Result.Failed -> return Result.failure(IOException(why(r)))
            }
            // The order of precedence is the caller's title, then the export's title, then the
            // profile name, then the bare id.
            val shownTitle = title
                ?: exported.title
                ?: profile.name
                ?: moduleId
            val published = ModuleDataRemote.upload(client, workDir, moduleId, targetRoot, exported, shownTitle, by)
            // Remember what we exported ourselves.
            inbox.exported(moduleId, exported.dataId)
            return Result.success(published)
        } catch (c: CancellationException) {
            // Cancellation must propagate; only other exceptions are turned into a failed Result.
            throw c
        } catch (e: Exception) {
            return Result.failure(IOException(e.message ?: "upload failed"))
        } finally {
            // This also runs on the early return after a failed export, so no partial file is left
            // in workDir.
            file.delete()
        }
    }

    /** Take a shared item back off the server. */
    suspend fun withdraw(
        client: SyncClient,
        item: ShareCurator.RemoteItem,
        by: SyncIndex.By,
    ): Result<Unit> = runCatching { ModuleDataRemote.withdraw(client, workDir, item, by) }
        .onFailure { if (it is CancellationException) throw it }

    /**
     * Pull module data from every place. New data is taken; a withdrawal
     * that was handed to the module waits in the pending list, any other
     * is dropped from the inbox and logged.
     */
    suspend fun pull(client: SyncClient, places: List<Place>, myTeams: Set<String> = emptySet()): Pulled {
        val log = mutableListOf<SyncLogItem>()
        val errors = mutableListOf<String>()
        var downloaded = 0
        var bytes = 0L
        val found = buildList {
            for (place in places) addAll(readFound(client, place.root, place.lane, place.team))
        }
        // 32 MB is the largest dataset taken.
        val steps = ModuleDataLayout.plan(found, inbox::memory, { m, k -> inbox.held(m, k)?.dataId }, 33_554_432L)
        // This starts from the withdrawals already waiting, so pending entries from earlier syncs
        // are kept and new ones are added.
        val waiting = inbox.pendingWithdrawals().toMutableList()
        for (step in steps) when (step) {
            is ModuleDataLayout.Step.Take -> {
                val size = take(client, step.found, myTeams)
                if (size == null) {
                    // The failure is only reported here. Nothing is held, so the next plan still
                    // sees the data as missing.
                    errors += "${step.found.entry?.title ?: step.found.moduleId}: the data did not arrive whole; it is tried again at the next sync"
                } else {
                    downloaded++
                    bytes += size
                }
            }
            is ModuleDataLayout.Step.Withdraw -> {
                val f = step.found
                val callsign = f.marker?.by?.callsign
                // The entry's callsign wins over the marker's. The marker's is only the fallback.
                val label = ModuleDataLayout.placeLabel(f.lane, f.entry?.by?.callsign ?: callsign, f.team, myTeams)
                val shown = f.entry?.title
                    ?: inbox.held(f.moduleId, f.sourceKey)?.title
                    ?: inbox.memory(f.moduleId).titles[f.sourceKey]
                    ?: f.moduleId
                if (step.handed) {
                    // Without a marker time, the moment of this pull stands in as when the
                    // withdrawal was seen.
                    val seenWhen = f.marker?.at ?: System.currentTimeMillis()
                    waiting += ModuleDataInbox.PendingWithdrawal(
                        f.moduleId,
                        step.dataId,
                        f.lane,
                        f.team,
                        callsign,
                        shown,
                        label,
                        seenWhen,
                    )
                } else {
                    inbox.drop(f.moduleId, f.sourceKey)
                    log += SyncLogItem(SyncLogItem.Action.WITHDRAWN, KIND_LOG, shown, label)
                }
            }
        }
        // This replaces the stored list with the carried-over entries plus the new ones.
        inbox.setPendingWithdrawals(waiting)
        return Pulled(log, errors, downloaded, bytes)
    }

    /**
     * Pull one item picked from the browser. Returns the bytes taken,
     * 0 for already held, null for an unknown module or a take that did
     * not arrive whole.
     */
    suspend fun takePicked(client: SyncClient, item: ShareCurator.RemoteItem): Long? {
        val moduleId = ModuleDataLayout.moduleIdOf(item.module) ?: return null
        val team = ModuleDataLayout.teamOf(item.scopeRoot) ?: item.entry.by?.team
        // Picked items always use the team lane. The team comes from the scope root first, then
        // from the uploader.
        val found = ModuleDataLayout.Found(moduleId, item.scopeRoot, "team", team, item.entry, marker = null)
        // A matching md5 means the same data is already held, so 0 bytes are taken and nothing is
        // downloaded.
        if (inbox.held(moduleId, found.sourceKey)?.dataId == item.entry.md5) return 0L
        // No teams are passed, so the place label is built without the viewer's memberships.
        return take(client, found, emptySet())
    }

    /** Returns the byte count taken, or null when the take did not
     *  verify. The staged file is deleted either way. */
    private suspend fun take(
        client: SyncClient,
        f: ModuleDataLayout.Found,
        myTeams: Set<String>,
    ): Long? {
        val entry = f.entry ?: return null
        val staging = inbox.incoming(f.moduleId, f.sourceKey)
        try {
            val item = entry
            client.download(ModuleDataLayout.dataPath(f.scopeRoot, f.moduleId), staging.absolutePath) { _, _ -> }
                .getOrThrow()
            val taken = staging.length()
            // The copy must be within 32 MB and match the size and md5 the index lists.
            if (taken > ModuleData.MAX_BYTES ||
                taken != item.size ||
                SyncIndex.fileMd5(staging) != item.md5
            ) return null
            if (inbox.hold(
                    staging,
                    ModuleDataInbox.Held(
                        moduleId = f.moduleId,
                        file = staging,
                        dataId = item.md5,
                        lane = f.lane,
                        team = f.team,
                        title = item.title,
                        callsign = item.by?.callsign,
                        role = ModuleDataLayout.contractRole(item.by?.role),
                        at = ModuleDataLayout.atMs(item.at),
                        schemaVersion = ModuleDataLayout.infoOf(item).schemaVersion,
                        place = ModuleDataLayout.placeLabel(
                            f.lane,
                            item.by?.callsign,
                            f.team,
                            myTeams,
                        ),
                    ),
                ) == null
            ) return null
            return taken
        } catch (c: CancellationException) {
            // Cancellation is rethrown so a cancelled sync stops the coroutine instead of being
            // reported as a failed take.
            throw c
        } catch (e: Exception) {
            return null // a failed take counts as not taken
        } finally {
            // This runs after both success and failure, so the staged copy never outlives this
            // call.
            staging.delete()
        }
    }

    data class Pulled(
        val log: List<SyncLogItem>,
        val errors: List<String>,
        val downloaded: Int,
        val bytes: Long,
    )

    /** The module-data part of a sync round: the pull, then the hand-over. */
    class Phase(
        private val sync: ModuleDataSync,
        private val handOver: ModuleDataHandOver,
        private val https: Boolean,
        /** The teams the viewer belongs to. */
        private val myTeams: Set<String> = emptySet(),
        private val placeOf: (String) -> Place?,
    ) {

        /** [scopes] are the scope roots of this round. */
        suspend fun run(client: SyncClient, scopes: List<String>): Pulled {
            // When the server does not carry module data, an empty pull stands in so the hand-over
            // still runs.
            val pulled = if (sync.serverCarries(client, https)) {
                val places = scopes.mapNotNull(placeOf)
                sync.pull(client, places, myTeams)
            } else {
                // Nothing is pulled, but the hand-over below still runs.
                Pulled(emptyList(), emptyList(), 0, 0L)
            }
            val sent = handOver.run()
            // Only logs and errors are merged. The downloaded count and byte total come from the
            // pull alone.
            return pulled.copy(
                log = pulled.log + sent.log,
                errors = pulled.errors + sent.errors,
            )
        }
    }
}
