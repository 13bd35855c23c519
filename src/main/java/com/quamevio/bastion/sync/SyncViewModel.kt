package com.quamevio.bastion.sync

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.library.ImportHandler
import com.quamevio.bastion.library.StorageLocation
import com.quamevio.bastion.maps.AnnotationMerger
import com.quamevio.bastion.maps.MapPackageRepository
import com.quamevio.bastion.maps.WaypointMerger
import com.quamevio.bastion.sync.autosync.AutoSyncConfig
import com.quamevio.bastion.sync.autosync.AutoSyncScheduler
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.sync.provisioning.DeferredPinStore
import com.quamevio.bastion.sync.provisioning.ProvisioningApplier
import com.quamevio.bastion.sync.provisioning.ProvisioningBundle
import com.quamevio.bastion.sync.provisioning.ProvisioningExporter
import com.quamevio.bastion.sync.provisioning.ProvisioningMerger
import com.quamevio.bastion.sync.provisioning.RevocationProcessor
import com.quamevio.bastion.sync.provisioning.RevocationStore
import com.quamevio.bastion.modules.ModuleHost
import com.quamevio.bastion.sync.model.SyncLogItem
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Sync tab's state and work: server profiles, Sync Now (SFTP / HTTPS through [SyncRunner],
 * library codes through [LibrarySyncRunner]) with its progress, host-key prompts and cancel,
 * the history, the auto-sync schedule and the Network Gate's policy.
 */
class SyncViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    internal val credentials: CredentialStore = KeystoreCredentialStore(prefs)
    private val serverRepo = SyncServerProfileRepository(prefs, credentials)
    private val db = BastionDatabase.getInstance(application)
    private val historyRepo = SyncHistoryRepository(db.syncHistoryDao())
    private val enterpriseStore = EnterpriseIdentityStore(prefs)
    private val contentRoot get() = StorageLocation.contentRoot(getApplication())
    val license = LicenseManager(prefs)
    val revocationStore = RevocationStore(prefs)
    val publisher = ContentPublisher(
        ::clientFor, db.documentDao(), db.mapPackageDao(), db.categoryDao(), db.annotationLayerDao(),
        db.annotationDao(), db.waypointDao(), application.contentResolver,
    )

    val exporter = ProvisioningExporter(
        db.categoryDao(), db.waypointDao(), db.documentDao(), db.toolLoadoutDao(), db.toolShortcutDao(),
        ProfileRepository(prefs), serverRepo, db.emergencyPinDao(),
    )

    /** Applies the provisioning bundles a sync pulled into [SyncRunner.configDir]. */
    internal val applier
        get() = ProvisioningApplier(
            SyncRunner.configDir(contentRoot), prefs, credentials,
            ProvisioningMerger(
                db.categoryDao(), db.waypointDao(), db.documentDao(), db.toolLoadoutDao(), db.toolShortcutDao(),
                ProfileRepository(prefs), serverRepo, EmergencyPinRepository(db.emergencyPinDao()), DeferredPinStore(prefs),
            ),
            RevocationProcessor(db.documentDao(), db.mapPackageDao(), EmergencyPinRepository(db.emergencyPinDao()), revocationStore),
        )

    /** The pulled settings bundle waiting for the user's Apply (the Sync tab's "new settings" card). */
    private val _pendingSettings = MutableStateFlow<ProvisioningApplier.Pending?>(null)
    val pendingSettings: StateFlow<ProvisioningApplier.Pending?> = _pendingSettings.asStateFlow()

    private val _servers = MutableStateFlow(serverRepo.loadAll())
    val servers: StateFlow<List<SyncServerProfile>> = _servers.asStateFlow()

    val history: StateFlow<List<SyncHistoryEntry>> =
        historyRepo.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The running step; null when nothing runs. Other sync pieces clear it when they end. */
    internal val _progress = MutableStateFlow<SyncProgress?>(null)
    val progress: StateFlow<SyncProgress?> = _progress.asStateFlow()

    /** The running screen-scoped sync, cancelled when the gate disarms. */
    var syncJob: Job? = null

    private val _alert = MutableStateFlow<SyncAlert?>(null)
    internal val alert: StateFlow<SyncAlert?> = _alert.asStateFlow()

    /** Library-code profiles' tiers as the library last answered them (null: no access). */
    private val _libraryTiers = MutableStateFlow<Map<String, String?>>(emptyMap())
    val libraryTiers: StateFlow<Map<String, String?>> = _libraryTiers.asStateFlow()

    /** The last hosting notice each server gave. */
    private val _hosting = MutableStateFlow(hostingNotices())
    val hosting: StateFlow<Map<String, HostingNotice>> = _hosting.asStateFlow()

    private val _autoSync = MutableStateFlow(AutoSyncConfig.load(prefs))
    val autoSync: StateFlow<AutoSyncConfig> = _autoSync.asStateFlow()

    /** The review the curation sheet shows; null while it is closed or being read. */
    private val _review = MutableStateFlow<ShareCurator.Review?>(null)
    val review: StateFlow<ShareCurator.Review?> = _review.asStateFlow()

    /** What the unit roster sheet shows: the server's teams and devices, and where a team is added. */
    data class RosterView(
        val teams: List<UnitRoster.Team>,
        val settingsPublishedAt: Long?,
        val hosted: Boolean,
        val unit: String,
        val host: String,
    )

    /** The roster as last read from the server; null until read (or while the sheet is closed). */
    private val _rosterView = MutableStateFlow<RosterView?>(null)
    val rosterView: StateFlow<RosterView?> = _rosterView.asStateFlow()

    init {
        refreshPendingSettings()
        viewModelScope.launch { _progress.collect(SyncingFlagCollector) }
        viewModelScope.launch { NetworkGate.armed.collect(GateDisarmWatcher(this@SyncViewModel)) }
        // While armed, the ongoing "gate armed" notification (with Go Dark) stands.
        viewModelScope.launch {
            NetworkGate.armed.collect { armed -> if (armed) SyncForegroundService.start(getApplication()) }
        }
    }

    fun saveServer(profile: SyncServerProfile, password: String?, passphrase: String?) {
        serverRepo.save(profile, password, passphrase)
        _servers.value = serverRepo.loadAll()
    }

    fun deleteServer(id: String) {
        serverRepo.delete(id)
        _servers.value = serverRepo.loadAll()
    }

    /** The client for a server's transport. */
    fun clientFor(p: SyncServerProfile): SyncClient = when (p.transport) {
        Transport.SFTP -> SftpSyncClient(credentials)
        Transport.HTTPS -> HttpsSyncClient(
            credentials,
            resumeDir = HttpsSyncClient.resumeDir(getApplication()),
            onServerIdentity = { grants, lane, callsign ->
                enterpriseStore.applyServerIdentity(grants, callsign)
                serverRepo.updateLane(p.id, lane)
            },
        )
        else -> FtpsSyncClient()
    }

    private fun runner() = SyncRunner(
        ::clientFor, prefs, contentRoot,
        ImportHandler(getApplication(), db.documentDao()),
        MapPackageRepository.create(getApplication(), db.mapPackageDao()),
        AnnotationMerger(db.annotationLayerDao(), db.annotationDao()),
        WaypointMerger(db.waypointDao()),
        historyRepo,
    )

    /** Pulls from [server] now; refused while the Network Gate is closed or a sync runs. */
    fun syncNow(activeProfile: OperationalProfile, server: SyncServerProfile) {
        if (syncJob?.isActive == true) return
        if (NetworkGate.checkArmed().isFailure) {
            _alert.value = SyncAlert.Message("Arm the Network Gate first — nothing leaves this device while it is closed.")
            return
        }
        SyncStop.reset()
        syncJob = viewModelScope.launch {
            try {
                if (server.sourceKind == SourceKind.LIBRARY) pullLibrary(activeProfile, server) else pull(activeProfile, server)
            } catch (e: HostKeyUnverifiedException) {
                _alert.value = SyncAlert.HostKeyPrompt(server, e.fingerprint)
            } catch (e: HostKeyMismatchException) {
                _alert.value = SyncAlert.HostKeyMismatch(server.name, e.expected, e.actual)
            } finally {
                clearSyncNowProgress()
                refreshPendingSettings()
                _hosting.value = hostingNotices()
            }
        }
    }

    private suspend fun pull(activeProfile: OperationalProfile, server: SyncServerProfile) {
        val identity = if (license.isEnterpriseUnlocked()) enterpriseStore.load() else null
        val scopes = RemoteScopePlanner.readScopes(
            server.remotePath, identity, identity == null && credentials.hasProvisioningPassphrase(),
        )
        val peerPull = identity?.let { id ->
            RemoteScopePlanner.peerSharedRoot(server.remotePath, id.teamName)?.let { root ->
                SyncRunner.PeerPull(
                    root = root,
                    ownLaneAnchor = RemoteScopePlanner.laneAnchor(server.lane, id.deviceId),
                    pullTeamShares = prefs.getBoolean("sync_pull_team_shares", false),
                )
            }
        }
        val app = getApplication<Application>()
        val entry = runner().run(
            profile = server,
            activeProfile = activeProfile,
            remoteScopes = scopes,
            peerPull = peerPull,
            enterpriseLane = if (identity != null) server.remotePath else null,
            moduleDataSync = ModuleDataSync.phase(app, server, identity, File(app.cacheDir, "module-data")),
        ) { _progress.value = it }
        HostingMemory.load(prefs, server.id)?.takeIf { it.refused }?.let { _alert.value = SyncAlert.Message(it.line()) }
            ?: entry.errorMessage?.takeIf { entry.outcome == SyncOutcome.FAILED }
                ?.let { _alert.value = SyncAlert.Message("Sync failed: $it") }
    }

    private suspend fun pullLibrary(activeProfile: OperationalProfile, server: SyncServerProfile) {
        try {
            LibrarySyncRunner(
                { LibrarySyncClient(credentials) }, prefs, contentRoot,
                ImportHandler(getApplication(), db.documentDao()), historyRepo,
            ).pull(server, activeProfile, onTier = { tier -> _libraryTiers.update { it + (server.id to tier) } }) {
                _progress.value = it
            }
        } finally {
            clearPullLibraryProgress()
        }
    }

    /** Pins the fingerprint the user verified and syncs. */
    fun trustAndSync(activeProfile: OperationalProfile, server: SyncServerProfile, fingerprint: String) {
        _alert.value = null
        serverRepo.updateFingerprint(server.id, fingerprint)
        _servers.value = serverRepo.loadAll()
        syncNow(activeProfile, server.copy(hostKeyFingerprint = fingerprint))
    }

    fun cancelSync() {
        SyncStop.reason = SyncStop.Reason.BY_YOU
        syncJob?.cancel()
    }

    fun dismissAlert() {
        _alert.value = null
    }

    fun clearHistory() {
        viewModelScope.launch { historyRepo.clear() }
    }

    fun saveAutoSync(config: AutoSyncConfig) {
        AutoSyncConfig.save(prefs, config)
        AutoSyncScheduler.apply(getApplication(), config)
        _autoSync.value = AutoSyncConfig.load(prefs)
    }

    fun savePolicy(policy: NetworkGatePolicy) {
        NetworkGatePolicy.save(prefs, policy)
        NetworkGate.setPolicy(policy)
    }

    fun refreshPendingSettings() {
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) { _pendingSettings.value = pendingProvisioning() }
    }

    /**
     * Applies the pending settings bundle with the stored provisioning passphrase, or [passphrase] as
     * typed (remembered once it opens the bundle); [force] past another unit's licence.
     */
    fun applySettings(pending: ProvisioningApplier.Pending, passphrase: String?, force: Boolean, onOutcome: (ProvisioningApplier.ApplyOutcome) -> Unit) {
        viewModelScope.launch {
            when (val outcome = applier.apply(pending, passphrase?.toCharArray(), force)) {
                is ProvisioningApplier.ApplyOutcome.Applied -> {
                    if (passphrase != null) applier.rememberPassphrase(passphrase)
                    _servers.value = serverRepo.loadAll()
                    _pendingSettings.value = pendingProvisioning()
                    val r = outcome.result
                    _alert.value = SyncAlert.Message(
                        "Settings from ${pending.info.sourceLabel} applied: ${r.categories} categories, ${r.profiles} profiles, " +
                            "${r.servers} servers, ${r.loadouts} loadouts, ${r.basePins} pins.",
                    )
                }
                ProvisioningApplier.ApplyOutcome.WrongPassphrase ->
                    _alert.value = SyncAlert.Message("Wrong passphrase — the settings were not applied.")
                is ProvisioningApplier.ApplyOutcome.BadFormat -> _alert.value = SyncAlert.Message(outcome.message)
                else -> onOutcome(outcome)
            }
        }
    }

    fun laterSettings() {
        _pendingSettings.value = null
    }

    /** Seals the unit's settings under [passphrase] and hands the file to [onFile] (the export dialog's Export). */
    fun exportSettings(sourceLabel: String, passphrase: String, onFile: (File) -> Unit) {
        viewModelScope.launch { onFile(exportProvisioningBundleFile(this@SyncViewModel, sourceLabel, passphrase)) }
    }

    /** The unit's settings sealed under the stored provisioning passphrase as [label]; null without one. */
    suspend fun sealedBundleOrNull(label: String): ByteArray? =
        credentials.getProvisioningPassphrase()?.let { sealBundle(label, it) }

    /** The unit's settings (licence code and revocations included) as [label], sealed under [passphrase]. */
    suspend fun sealBundle(label: String, passphrase: String): ByteArray {
        // A blank label, including whitespace only, falls back to "Unit HQ".
        val bundle = exporter.export(label.ifBlank { "Unit HQ" }, license.activeLicenseCode(), revocationStore.issues())
        return com.quamevio.bastion.sync.provisioning.ProvisioningCodec.seal(bundle, passphrase.toCharArray())
    }

    /** Whether this device may publish and recall for its unit: a licence and a team-admin role or above. */
    fun canPublish(): Boolean = license.isEnterpriseUnlocked() && role().atLeast(EnterpriseRole.TEAM_ADMIN)

    fun recallApp(app: SyncedApk, thisAndOlder: Boolean, reason: String) {
        viewModelScope.launch { recallAppWork(thisAndOlder, app, reason) }
    }

    /** The active enterprise role. */
    fun role(): EnterpriseRole = enterpriseStore.load().role

    /** Whether this device has an active team (it may leave it). */
    fun hasTeam(): Boolean = enterpriseStore.load().teamName.isNotBlank()

    /**
     * Opens the curation sheet for [action] (null closes it): reads what the action offers and what
     * its destination holds from the first unit server, then [review] holds it.
     */
    fun openCuration(action: ShareCurator.Action?) {
        _review.value = null
        if (action == null) return
        val server = unitServer() ?: run {
            _alert.value = SyncAlert.Message("Add an SFTP or HTTPS server for your unit first.")
            return
        }
        enterpriseWork(server, "Reading the server", "The server could not be read", { clearProgressAfterCuration(this) }) { client ->
            val inventories = Inventories(curationDir())
            val roots = rootsFor(client, action, server, ShareCurator(curationDir(), inventories))
            if (roots.destination == null && ShareCurator.sendsToServer(action)) {
                _alert.value = SyncAlert.Message("Join a team first: ${action.title} writes to your team's folders.")
            } else {
                _review.value = buildCurationReview(this@SyncViewModel, client, action, roots, inventories, server)
            }
        }
    }

    /** The team's other lanes for the lead's cleanup, lane → its callsign or folder name; null while closed. */
    private val _lanes = MutableStateFlow<Map<String, String>?>(null)
    val lanes: StateFlow<Map<String, String>?> = _lanes.asStateFlow()

    /** Lists the active team's other lanes on the unit server for "Clean up team lanes"; false closes the list. */
    fun reviewLanes(open: Boolean = true) {
        _lanes.value = null
        val server = unitServer()
        if (!open || server == null || !hasTeam()) return
        enterpriseWork(server, "Reading the team's lanes", "The team's lanes could not be read", { clearReviewLanesProgress() }) { client ->
            val curator = ShareCurator(curationDir())
            val lanes = peerLanes(client, server, curator)
            callsigns = curator.laneCallsigns(client, lanes)
            _lanes.value = lanes.associateWith(::laneName)
        }
    }

    /** Deletes a teammate's lane, and all it holds, from the unit server. */
    fun pruneLane(lane: String) {
        val server = unitServer() ?: return
        _lanes.update { it?.minus(lane) }
        enterpriseWork(server, "Pruning the lane", "The lane could not be pruned", { clearProgressAfterPrune(this) }) { client ->
            deleteRemoteTree(client, lane).getOrThrow()
        }
    }

    /** Deletes this device's lane of its active team from the unit server, then drops the team here. */
    fun leaveTeam() {
        val server = unitServer() ?: return
        val id = enterpriseStore.load()
        val lane = RemoteScopePlanner.writeRoot(
            RemoteScopePlanner.PublishTarget.PEER, server.remotePath, id, RemoteScopePlanner.laneAnchor(server.lane, id.deviceId),
        ) ?: return
        enterpriseWork(server, "Leaving ${id.teamName}", "The team could not be left", { clearProgressAfterLeave(this) }) { client ->
            deleteRemoteTree(client, lane).getOrThrow()
            enterpriseStore.removeTeam(id.teamName)
        }
    }

    /** Runs [work] on a connected client of [server] with [phase] showing; a failure is told as [failed]. */
    private fun enterpriseWork(server: SyncServerProfile, phase: String, failed: String, done: () -> Unit, work: suspend (SyncClient) -> Unit) {
        viewModelScope.launch {
            _progress.value = SyncProgress(phase, server.host)
            val client = clientFor(server)
            try {
                client.connect(server).getOrThrow()
                work(client)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _alert.value = SyncAlert.Message("$failed: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                client.disconnect()
                done()
            }
        }
    }

    /** The server the unit's enterprise work runs on: the first SFTP or HTTPS one. */
    private fun unitServer() = _servers.value.firstOrNull { it.transport == Transport.SFTP || it.transport == Transport.HTTPS }

    private fun curationDir() = File(getApplication<Application>().cacheDir, "curation").apply { mkdirs() }

    /**
     * Where a curation action reads and writes: [sources] offer their items, [destination] receives
     * the picks (null: they come to this device), and what [held] or the destination holds is left out.
     */
    data class Roots(val sources: List<String>, val destination: String?, val held: List<String>)

    /** Lane folder → its device's callsign, read with the last review. */
    private var callsigns: Map<String, String> = emptyMap()

    private suspend fun rootsFor(client: SyncClient, action: ShareCurator.Action, server: SyncServerProfile, curator: ShareCurator): Roots {
        val id = enterpriseStore.load()
        val remote = server.remotePath
        val gold = RemoteScopePlanner.goldWriteRoot(remote)
        val unit = RemoteScopePlanner.writeRoot(RemoteScopePlanner.PublishTarget.UNIT, remote, id)!!
        val team = RemoteScopePlanner.writeRoot(RemoteScopePlanner.PublishTarget.TEAM, remote, id)
        val anchor = RemoteScopePlanner.laneAnchor(server.lane, id.deviceId)
        val lane = RemoteScopePlanner.writeRoot(RemoteScopePlanner.PublishTarget.PEER, remote, id, anchor)
        // Only the team actions read the teammates' lanes; only those that offer from them name them.
        val peers = when (action) {
            ShareCurator.Action.SHARE_TO_MY_TEAM, ShareCurator.Action.REVIEW_MY_TEAM, ShareCurator.Action.PUBLISH_TO_MY_TEAM -> peerLanes(client, server, curator)
            else -> emptyList()
        }
        callsigns = if (action == ShareCurator.Action.SHARE_TO_MY_TEAM) emptyMap() else curator.laneCallsigns(client, peers)
        return when (action) {
            ShareCurator.Action.SHARE_TO_MY_TEAM -> Roots(emptyList(), lane, peers + listOfNotNull(team, gold))
            ShareCurator.Action.REVIEW_MY_TEAM -> Roots(peers, null, emptyList())
            ShareCurator.Action.REVIEW_UNIT -> Roots(listOf(unit), null, emptyList())
            ShareCurator.Action.PUBLISH_TO_MY_TEAM -> Roots(peers, team, listOf(gold))
            ShareCurator.Action.SHARE_WITH_UNIT -> Roots(listOfNotNull(team), unit, listOf(gold))
            ShareCurator.Action.GOLD_REVIEW_UNIT -> Roots(listOf(unit), gold, emptyList())
            ShareCurator.Action.PUBLISH_TO_GOLD -> Roots(emptyList(), gold, emptyList())
        }
    }

    /** The active team's lanes on [server] other than this device's own. */
    private suspend fun peerLanes(client: SyncClient, server: SyncServerProfile, curator: ShareCurator): List<String> {
        val id = enterpriseStore.load()
        val root = RemoteScopePlanner.peerSharedRoot(server.remotePath, id.teamName) ?: return emptyList()
        return curator.lanes(client, root, RemoteScopePlanner.laneAnchor(server.lane, id.deviceId))
    }

    /** A lane's device callsign, else the lane folder's name. */
    private fun laneName(lane: String): String = callsigns[lane] ?: lane.substringAfterLast('/')

    /** Which teammate shared an item: their device's callsign, else the lane folder's name. */
    fun laneLabel(r: ShareCurator.RemoteItem): String = laneName(r.scopeRoot)

    /** Which team shared an item: the uploader's team, else the team folder it sits in. */
    fun teamLabel(r: ShareCurator.RemoteItem): String =
        r.entry.by?.team?.takeIf { it.isNotBlank() } ?: r.scopeRoot.removeSuffix("/_team").substringAfterLast('/')

    private fun labelFor(action: ShareCurator.Action): (ShareCurator.RemoteItem) -> String =
        if (action == ShareCurator.Action.REVIEW_MY_TEAM || action == ShareCurator.Action.PUBLISH_TO_MY_TEAM) LaneLabelRef(this) else TeamLabelRef(this)

    /** The action's candidates (this device's items where it sends, the sources' items) against its destination. */
    suspend fun buildReview(client: SyncClient, action: ShareCurator.Action, roots: Roots, inventories: Inventories): ShareCurator.Review {
        val curator = ShareCurator(curationDir(), inventories)
        val gaps = mutableListOf<ShareCurator.Gap>()
        suspend fun read(scopes: List<String>) = scopes.flatMap { curator.readScopeChecked(client, it).also { r -> gaps += r.gaps }.items }
        val current = roots.destination?.let { read(listOf(it)) }.orEmpty()
        val held = (read(roots.held) + current).map { it.entry.md5 }.toSet()
        val local = publisher.localItems()
        val offered = if (ShareCurator.sendsToServer(action)) curator.localCandidates(local, held) else emptyList()
        val remote = curator.remoteCandidates(read(roots.sources), held + local.mapNotNull { it.md5 }, labelFor(action))
        return ShareCurator.Review(
            action, curator.merge(offered, remote), curator.remoteCandidates(current, emptySet(), labelFor(action)),
            roots.destination, gaps = gaps,
        )
    }

    /**
     * Adds tool data to [review] where [client] carries it ([canDelta]: over HTTPS only with the
     * server's "tools"): the sources' releases to pull, the teams' releases a gold review loads, or
     * what this device's modules publish, set against the destination.
     */
    suspend fun withModuleData(
        client: SyncClient, review: ShareCurator.Review, roots: Roots, canDelta: Boolean, remotePath: String, inventories: Inventories,
    ): ShareCurator.Review {
        if (!moduleSync.serverCarries(client, canDelta)) return review
        val curator = ShareCurator(curationDir(), inventories)
        val action = review.action
        val gaps = mutableListOf<ShareCurator.Gap>()
        val from = if (action == ShareCurator.Action.GOLD_REVIEW_UNIT) {
            curator.teamRoots(client, joinRemotePath(remotePath, "shared")).map { joinRemotePath(it, "_team") }
        } else if (!ShareCurator.sendsToServer(action)) roots.sources else emptyList()
        val releases = from.flatMap { moduleSync.readScopeChecked(client, it, inventories).also { r -> gaps += r.gaps }.items }
        val dest = roots.destination
        val role = ModuleDataLayout.contractRole(role().name)
        val sends = ShareCurator.sendsToServer(action) && action != ShareCurator.Action.GOLD_REVIEW_UNIT
        val (rows, there) = if (dest != null && sends && role != null) {
            val host = ModuleHost.get(getApplication())
            val pickers = ModuleDataPickers(host.scanner, host.data)
            pickers.publishRows(
                ModuleDataPickers.forServer(pickers.local("publish"), role),
                { moduleSync.readScope(client, dest, inventories) }, File(curationDir(), "module-check"),
            )
        } else emptyList<ShareCurator.Candidate>() to emptyList()
        return review.copy(
            candidates = review.candidates + rows + curator.remoteCandidates(releases, emptySet(), labelFor(action)),
            current = review.current + curator.remoteCandidates(there, emptySet(), labelFor(action)),
            gaps = review.gaps + gaps,
        )
    }

    /** Module data on the unit server, for the curation run's tool data. */
    val moduleSync by lazy {
        val app = getApplication<Application>()
        ModuleDataSync(ModuleHost.get(app).data, ModuleDataInbox.of(app), File(app.cacheDir, "module-data"))
    }

    /** Who this device writes as into the server's index. */
    fun byFor(action: ShareCurator.Action): SyncIndex.By = enterpriseStore.load().let { id ->
        val gold = action == ShareCurator.Action.PUBLISH_TO_GOLD || action == ShareCurator.Action.GOLD_REVIEW_UNIT
        SyncIndex.By(id.teamName.takeIf { it.isNotBlank() && !gold }, id.callsign, id.role.name, id.deviceId)
    }

    /** Takes one current item off the server: tool data is withdrawn, content removed. */
    suspend fun unshareOne(
        client: SyncClient, c: ShareCurator.Candidate, by: SyncIndex.By, curator: ShareCurator, inv: Inventories,
    ): Result<ShareCurator.Removed> {
        val item = c.remote ?: return Result.failure(java.io.IOException("not on the server"))
        return if (c.kind == ContentPublisher.ShareKind.MODULE) moduleSync.withdraw(client, item, by).map { ShareCurator.Removed.REMOVED }
        else curator.with(inv).remove(client, item)
    }

    fun logKind(kind: ContentPublisher.ShareKind): String = when (kind) {
        ContentPublisher.ShareKind.BOOK -> SyncIndex.kindOf(SyncIndex.MODULE_LIBRARY)
        ContentPublisher.ShareKind.MAP -> SyncIndex.kindOf(SyncIndex.MODULE_MAPS)
        ContentPublisher.ShareKind.WAYPOINT -> SyncIndex.kindOf(SyncIndex.MODULE_WAYPOINTS)
        ContentPublisher.ShareKind.LAYER -> SyncIndex.kindOf(SyncIndex.MODULE_ANNOTATIONS)
        ContentPublisher.ShareKind.MODULE -> ModuleDataSync.KIND_LOG
    }

    /** Where an action's picks land, as the history says it. */
    fun destLabel(action: ShareCurator.Action): String = when (action) {
        ShareCurator.Action.SHARE_TO_MY_TEAM -> "my share"
        ShareCurator.Action.REVIEW_MY_TEAM, ShareCurator.Action.REVIEW_UNIT -> "this device"
        ShareCurator.Action.PUBLISH_TO_MY_TEAM -> "my team"
        ShareCurator.Action.SHARE_WITH_UNIT -> "unit share"
        ShareCurator.Action.GOLD_REVIEW_UNIT, ShareCurator.Action.PUBLISH_TO_GOLD -> "gold"
    }

    /**
     * Runs the curation sheet's Apply: [upload] (candidate and link keys) goes to the destination,
     * or comes to this device for a review; [remove] (current keys) is unshared. Gold publishes clean
     * the copies below gold; one history entry records the run.
     */
    fun applyCuration(activeProfile: OperationalProfile, review: ShareCurator.Review, upload: Set<String>, remove: Set<String>) {
        val server = unitServer() ?: return
        openCuration(null)
        syncJob = viewModelScope.launch {
            val started = System.currentTimeMillis()
            val action = review.action
            val client = clientFor(server)
            val inv = Inventories(curationDir())
            val curator = ShareCurator(curationDir(), inv)
            val chosen = review.candidates.filter { it.key in upload }
            val content = chosen.filter { it.kind != ContentPublisher.ShareKind.MODULE }
            val pull = !ShareCurator.sendsToServer(action)
            val log = mutableListOf<SyncLogItem>()
            val errors = mutableListOf<String>()
            val removed = Ref.IntRef(); val alreadyGone = Ref.IntRef(); val copied = Ref.IntRef(); val taken = Ref.IntRef()
            val sent = Ref.IntRef(); val cleaned = Ref.IntRef(); val bytes = Ref.LongRef()
            val unshared = mutableListOf<ShareCurator.Candidate>()
            var uploaded = 0
            // Each step connects a client of its own.
            suspend fun step(work: suspend (SyncClient) -> Unit) = clientFor(server).let { c -> try { work(c) } finally { c.disconnect() } }
            try {
                val releases = chosen.filter { it.kind == ContentPublisher.ShareKind.MODULE }.mapNotNull { it.remote }
                if (releases.isNotEmpty()) step { pullTeamReleases(it, server, releases, this@SyncViewModel, errors, bytes, taken) }
                releases.map { ShareCurator.titleOf(it) }.filter { t -> errors.none { it.startsWith("$t:") } }
                    .forEach { log += SyncLogItem(SyncLogItem.Action.LOADED, ModuleDataSync.KIND_LOG, it, destLabel(ShareCurator.Action.REVIEW_UNIT)) }
                // A gold review's "load for review" only loads: nothing is published and no settings are sent.
                if (action == ShareCurator.Action.GOLD_REVIEW_UNIT && releases.isNotEmpty()) return@launch
                applyCurationTransfers(
                    client, server, review.current.filter { it.key in remove }, this@SyncViewModel, action, curator, inv, pull,
                    content.mapNotNull { it.remote }, review, unshared, alreadyGone, removed, errors, copied, bytes, log,
                )
                unshared.forEach { log += SyncLogItem(SyncLogItem.Action.UNSHARED, logKind(it.kind), it.title, destLabel(action)) }
                if (pull) {
                    bytes.element += runner().pullPicked(client, server, activeProfile, content.mapNotNull { it.remote }, log, errors) { _progress.value = it }
                } else {
                    val dest = review.destinationRoot!!
                    val linked = ModuleDataLinks.idsOf(review.candidates.flatMap { it.links }.filter { it.key in upload })
                    val mine = content.filter { it.remote == null }
                    fun ids(kind: ContentPublisher.ShareKind) = mine.filter { it.kind == kind }.mapNotNull { it.localId }.toSet() + linked[kind].orEmpty()
                    val gold = dest == RemoteScopePlanner.goldWriteRoot(server.remotePath)
                    val label = if (gold) "" else enterpriseStore.load().teamName
                    val bundle = if (with(curator) { action.carriesSettings }) sealedBundleOrNull(label) else null
                    val published = publisher.publish(
                        server, dest, bundle, if (gold) ProvisioningBundle.GOLD_BUNDLE_NAME else ProvisioningBundle.TEAM_BUNDLE_NAME, contentRoot, emptySet(), ids(ContentPublisher.ShareKind.BOOK),
                        ids(ContentPublisher.ShareKind.MAP), ids(ContentPublisher.ShareKind.LAYER), ids(ContentPublisher.ShareKind.WAYPOINT),
                    ) { _progress.value = it }
                    uploaded = published.uploaded
                    errors += published.errors
                    mine.filter { c -> published.errors.none { it.startsWith("${c.title}:") } }
                        .forEach { log += SyncLogItem(SyncLogItem.Action.SHARED, logKind(it.kind), it.title, destLabel(action)) }
                    val modules = chosen.filter { it.kind == ContentPublisher.ShareKind.MODULE && it.remote == null }
                    if (modules.isNotEmpty()) step { publishModuleDataWork(
                        it, server, ModuleDataPickers.byPackage(modules.mapNotNull { it.localId }),
                        modules.filter { it.localId != null }.associate { it.localId!! to it.title }, dest, byFor(action),
                        sent, bytes, log, destLabel(action), errors,
                    ) }
                    if (gold) step { cleanupSharesBelowGold(it, server, this@SyncViewModel, curator, chosen.mapNotNull { c -> c.md5 }.toSet(), cleaned, errors) }
                    if (cleaned.element > 0) log += SyncLogItem(SyncLogItem.Action.CLEANED, "copies", "${cleaned.element} below gold")
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                errors += e.message ?: e.javaClass.simpleName
            } finally {
                client.disconnect()
                withContext(NonCancellable) { historyRepo.add(
                    SyncHistoryEntry(
                        timestamp = started, serverId = server.id, transport = server.transport,
                        filesDownloaded = taken.element + if (pull) log.count { it.action == SyncLogItem.Action.PULLED } else 0,
                        filesUploaded = uploaded + copied.element + sent.element, bytesTransferred = bytes.element,
                        durationMs = System.currentTimeMillis() - started,
                        outcome = if (errors.isEmpty()) SyncOutcome.SUCCESS else SyncOutcome.PARTIAL,
                        errorMessage = errors.joinToString("\n").ifEmpty { null }, label = action.title, items = log,
                    ),
                ) }
                clearProgressAfterCuration(this@SyncViewModel)
            }
        }
    }

    /** Opens the unit roster: reads the teams from the first unit server (SFTP or HTTPS); closes it with false. */
    fun openRoster(open: Boolean = true) {
        _rosterView.value = null
        val server = unitServer()
        if (!open || server == null) return
        viewModelScope.launch {
            _progress.value = SyncProgress(phase = "Reading the unit roster")
            try {
                val teams = readTeams(clientFor(server), server, this@SyncViewModel)
                _rosterView.value = RosterView(
                    teams, ProvisioningApplier.selfPublished(prefs).maxOrNull(), server.transport == Transport.HTTPS,
                    license.activeLicense()?.unitId.orEmpty(), server.host,
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _alert.value = SyncAlert.Message("The unit roster could not be read: ${e.message}")
            } finally {
                clearProgressAfterRoster(this@SyncViewModel)
            }
        }
    }

    private fun hostingNotices(): Map<String, HostingNotice> =
        serverRepo.loadAll().mapNotNull { s -> HostingMemory.load(prefs, s.id)?.let { s.id to it } }.toMap()
}
