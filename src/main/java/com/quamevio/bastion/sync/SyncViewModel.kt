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
import com.quamevio.bastion.sync.provisioning.ProvisioningExporter
import com.quamevio.bastion.sync.provisioning.ProvisioningMerger
import com.quamevio.bastion.sync.provisioning.RevocationProcessor
import com.quamevio.bastion.sync.provisioning.RevocationStore
import java.io.File
import kotlinx.coroutines.Job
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

    /** The curation action the user opened, and whether the unit roster is open (their sheets show them). */
    private val _curation = MutableStateFlow<ShareCurator.Action?>(null)
    val curation: StateFlow<ShareCurator.Action?> = _curation.asStateFlow()
    private val _roster = MutableStateFlow(false)
    val roster: StateFlow<Boolean> = _roster.asStateFlow()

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

    fun openCuration(action: ShareCurator.Action?) {
        _curation.value = action
    }

    /** Opens the unit roster: reads the teams from the first unit server (SFTP or HTTPS); closes it with false. */
    fun openRoster(open: Boolean = true) {
        _roster.value = open
        _rosterView.value = null
        val server = _servers.value.firstOrNull { it.transport == Transport.SFTP || it.transport == Transport.HTTPS }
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
