package com.quamevio.bastion.sync.p2p

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.library.ImportHandler
import com.quamevio.bastion.library.StorageLocation
import com.quamevio.bastion.maps.AnnotationMerger
import com.quamevio.bastion.maps.MapPackageRepository
import com.quamevio.bastion.maps.WaypointMerger
import com.quamevio.bastion.modules.ModuleHost
import com.quamevio.bastion.modules.ToolNotices
import com.quamevio.bastion.sync.ContentPublisher
import com.quamevio.bastion.sync.LinkedContent
import com.quamevio.bastion.sync.ModuleDataInbox
import com.quamevio.bastion.sync.ModuleDataPickers
import com.quamevio.bastion.sync.ModuleDataSync
import com.quamevio.bastion.sync.PendingNote
import com.quamevio.bastion.sync.RemoteScopePlanner
import com.quamevio.bastion.sync.SyncClient
import com.quamevio.bastion.sync.SyncForegroundService
import com.quamevio.bastion.sync.SyncHistoryRepository
import com.quamevio.bastion.sync.SyncIndex
import com.quamevio.bastion.sync.SyncRunner
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncLogItem
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs a peer-to-peer share over Wi-Fi Direct or the local network:
 *
 *  - **Host** ([startHosting] / [startHostingLan]): starts an ephemeral TLS server over a
 *    staging dir and surfaces a one-time 6-digit code for the joiner.
 *  - **Joiner** ([startJoining] / [startJoiningLan] → [submitCode]): finds a host and runs
 *    a one-directional pull through the shared [SyncRunner] pipeline.
 *
 * [startHosting] / [startJoining] refuse with a status message when [NetworkGate] isn't
 * armed, and closing the gate mid-session stops the session.
 */
class P2pSessionManager private constructor(private val app: Application) {

    /**
     * Host stages are IDLE then HOSTING. Joiner stages are IDLE, DISCOVERING, CONNECTED,
     * TRANSFERRING, then DONE, or back to CONNECTED on failure.
     */
    enum class Stage { IDLE, HOSTING, DISCOVERING, CONNECTED, TRANSFERRING, DONE }

    companion object {
        private const val TAG = "P2pSession"

        @Volatile private var instance: P2pSessionManager? = null
        /**
         * Double-checked locking yields one manager per process, holding the Application and not
         * an Activity.
         */
        fun get(app: Application): P2pSessionManager =
            instance ?: synchronized(this) { instance ?: P2pSessionManager(app).also { instance = it } }
    }

    private val db = BastionDatabase.getInstance(app)
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /** Shared with the rest of Bastion — the same content root serves LAN and P2P transports. */
    private val contentRoot = StorageLocation.contentRoot(app)

    /** Where the host stages files before serving them. */
    private val stagingRoot = File(app.filesDir, "p2p_staging")

    /** Wi-Fi Direct transport. */
    val controller = WifiDirectController(app)

    /** Local-network transport, alongside [controller] so either mode can be used without
     *  re-instantiating the session manager. */
    val lan = LanController(app)

    /** Active server, or null while idle. */
    private var server: WifiDirectServer? = null

    /** TLS material for the current host session. Destroyed on [stop]. */
    private var identity: P2pTls.HostIdentity? = null

    /**
     * Joiner side, LAN transport: the host's address (from a discovered [LanController.Peer]
     * or a typed-in [joinLanByIp]). Null on the Wi-Fi Direct join path, where the
     * connection's group-owner address is read from [WifiDirectController.session]
     * instead — so LAN and Wi-Fi Direct joins share one [submitCode] pull.
     */
    private var joinHost: String? = null

    /** Joiner side: the host's port. A discovered [LanController.Peer] carries its own;
     *  otherwise the default is used. */
    private var joinPort: Int = 47820

    /** Joiner side: the running pull, or null when none is in flight. */
    private var pullJob: Job? = null

    /** Builds a client for the host's TLS server, keyed by the pairing code. */
    private val clientFactory: (SyncServerProfile) -> SyncClient =
        { WifiDirectSyncClient(it.password) }

    /** Tracks what the host has staged for serving. */
    private val stagingManifest = StagingManifest()

    // ── Host side: nothing is staged without an explicit selection ──
    private val stagingClientFactory: (SyncServerProfile) -> SyncClient = {
        LocalStagingSyncClient(stagingRoot, File(contentRoot, "publish"),
            stagingManifest, app.contentResolver)
    }
    /**
     * The publisher uses the staging client, so a publish writes into the staging dir instead of
     * to a remote server.
     */
    private val publisher = ContentPublisher(stagingClientFactory, db.documentDao(),
        db.mapPackageDao(), db.categoryDao(), db.annotationLayerDao(), db.annotationDao(),
        db.waypointDao(), app.contentResolver)
    private val historyRepo = SyncHistoryRepository(db.syncHistoryDao())
    /**
     * The runner uses clientFactory, so pulls go to the host's TLS server, authenticated by the
     * pairing code.
     */
    private val runner = SyncRunner(
        clientFactory, prefs, contentRoot, ImportHandler(app, db.documentDao()),
        MapPackageRepository.create(app, db.mapPackageDao()),
        AnnotationMerger(db.annotationLayerDao(), db.annotationDao()),
        WaypointMerger(db.waypointDao()),
        historyRepo)

    private val _stage = MutableStateFlow(Stage.IDLE); val stage = _stage.asStateFlow()
    /** LAN vs Wi-Fi Direct transport selection. Persists for the lifetime of the manager
     *  so a bounce between Host/Join keeps the same transport. */
    private val _lanMode = MutableStateFlow(true); val lanMode = _lanMode.asStateFlow()

    fun setLanMode(lan: Boolean) {
        _lanMode.value = lan
    }

    /** Host: the 6-digit code the joiner must enter. */
    private val _pairingCode = MutableStateFlow<String?>(null)
    val pairingCode = _pairingCode.asStateFlow()

    /** Host (LAN mode): the local IPv4 the server is listening on. */
    private val _hostAddress = MutableStateFlow<String?>(null)
    val hostAddress = _hostAddress.asStateFlow()

    /** Host: true once the user's selection has been staged (possibly with errors). */
    private val _hostReady = MutableStateFlow(false)
    val hostReady = _hostReady.asStateFlow()

    /** Host: the shareable inventory offered to the user. Null before it has been listed
     *  and after a selection has been shared. */
    private val _shareable = MutableStateFlow<List<ContentPublisher.ShareItem>?>(null)
    val shareable = _shareable.asStateFlow()

    /** Progress + last-error surface for the host-confirm / join UI. */
    private val _status = MutableStateFlow<String?>(null); val status = _status.asStateFlow()
    /** Live transfer progress for the UI. */
    private val _progress = MutableStateFlow<com.quamevio.bastion.sync.model.SyncProgress?>(null)
    val progress = _progress.asStateFlow()

    /**
     * SupervisorJob keeps a failed child, such as one staging run, from cancelling the session and
     * gate collectors. Main.immediate runs the state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        // Auto-advance DISCOVERING → CONNECTED the first time Android confirms a peer
        // group is up. The UI then prompts for the 6-digit code from the host.
        scope.launch {
            // Only the joiner advances here. A group owner is the host, and any stage other than
            // DISCOVERING is left as is, so a later session update cannot undo CONNECTED,
            // TRANSFERRING or DONE.
            controller.session.collect { s ->
                if (s != null && !s.isGroupOwner && _stage.value == Stage.DISCOVERING) {
                    _stage.value = Stage.CONNECTED
                    _status.value = "Joined. Enter the 6-digit code shown on the host."
                }
            }
        }
        // Closing the network gate ends any running session.
        scope.launch {
            // Closing the gate while IDLE does nothing. Any other stage, including DONE, is torn
            // down through stop.
            NetworkGate.armed.collect { armed ->
                if (!armed && _stage.value != Stage.IDLE) stop("Network gate closed — P2P session ended.")
            }
        }
    }

    /** Keeps the process alive through a foreground service when the gate's scope is background. */
    private fun keepAliveIfBackgroundScope() {
        // Only the BACKGROUND scope starts the foreground service. Other scopes leave the process
        // as it is.
        if (NetworkGate.policy.scope == NetworkGatePolicy.Scope.BACKGROUND) {
            SyncForegroundService.start(app)
        }
    }

    // ── Host ────────────────────────────────────────────────────────────────────

    fun startHosting(activeProfile: OperationalProfile) {
        beginHosting {
            controller.start()
            controller.host()
            _status.value = "Choose what to share, then read the code aloud."
        }
    }

    /** Host on the local Wi-Fi network instead of a Wi-Fi Direct group. The code + cert
     *  flow is identical; only the discovery surface and the joiner's dial address differ. */
    fun startHostingLan(activeProfile: OperationalProfile) {
        beginHosting {
            lan.register(47820, "BASTION · ${android.os.Build.MODEL}")
            _hostAddress.value = LanController.localIpv4()
            _status.value = "Choose what to share, then read the code aloud."
        }
    }

    /**
     * Shared host spin-up. Creates the ephemeral TLS identity and starts the file server
     * over a fresh staging dir, then hands off to [advertise] to expose the host, and
     * lists the shareable inventory for the user to pick from.
     */
    private fun beginHosting(
        advertise: () -> Unit,
    ) {
        // When the gate is disarmed, requireArmed has already set the status, so nothing is
        // created.
        if (!requireArmed()) return
        // Fresh per-session identity.
        val id = P2pTls.generateHostIdentity()
        identity = id
        _pairingCode.value = id.pairingCode

        // Fresh staging dir each session — old shares don't linger after stop.
        stagingRoot.deleteRecursively(); stagingRoot.mkdirs()
        // The manifest is cleared with the directory so the new server cannot list files from an
        // earlier session.
        stagingManifest.clear()

        // The host records each served session as SUCCESS. Files it received become
        // filesDownloaded and files it served become filesUploaded. The insert goes through scope.launch, so the
        // callback returns without waiting for it.
        val newServer = WifiDirectServer(stagingRoot, id.sslContext, stagingManifest) { served, received, bytes, dur ->
            scope.launch {
                historyRepo.add(SyncHistoryEntry(
                    serverId = "p2p-host", transport = Transport.WIFI_DIRECT,
                    filesDownloaded = received, filesUploaded = served, bytesTransferred = bytes,
                    durationMs = dur, outcome = SyncOutcome.SUCCESS, errorMessage = null,
                ))
            }
        }
        // 47820 must match the port given to lan.register, the joiner's default joinPort and the
        // p2pProfile default. Changing one alone breaks dialing.
        newServer.start(port = 47820)
        server = newServer
        _stage.value = Stage.HOSTING
        _hostReady.value = false

        // The host is advertised only after the server is listening, so a joiner that finds it can
        // connect at once.
        advertise()
        keepAliveIfBackgroundScope()

        // List what is eligible to share — the publisher's content plus the modules' tool
        // data — off the main thread. Nothing is staged until [shareSelected].
        scope.launch {
            // The prior status is captured before the checking message replaces it.
            val prior = _status.value
            _shareable.value = withContext(Dispatchers.IO) {
                _status.value = "Checking tool data…"
                val linked = LinkedContent(
                    db.waypointDao(), db.documentDao(), app.packageManager)
                val pickers = modulePickers()
                val modules = pickers.peerRows(modulePickers().local("peer"),
                    File(app.cacheDir, "p2p-module-check")) { id, exports ->
                    linked.linked(id, exports, null, null)
                }
                // The publisher's items come first, followed by the module rows.
                publisher.listShareable() + modules
            }
            // Restore the prior status unless something replaced the checking message meanwhile.
            if (_status.value == "Checking tool data…") _status.value = prior
        }
    }

    /**
     * Publish the host's selection into the staging dir, then open the gate so the
     * joiner can pull. Called once the local user has chosen what to share.
     */
    fun shareSelected(
        docIds: Set<String>,
        mapIds: Set<String>,
        waypointIds: Set<String>,
        annotationLayerIds: Set<String>,
        moduleItems: Set<String> = emptySet(),
    ) {
        // Without an identity there is no host session, because stop ran or hosting never started,
        // so the selection is ignored.
        val id = identity ?: return
        // Remember the listed titles before the inventory is cleared; staged tool data is
        // titled from them.
        lastShareableTitles = _shareable.value.orEmpty().associate { it.id to it.title }
        _shareable.value = null  // the inventory has been consumed by this selection
        _status.value = "Staging your selection…"
        scope.launch {
            // The host publishes to itself through a loopback profile and the staging client.
            val selfProfile = p2pProfile("127.0.0.1", id.pairingCode)
            try {
                val result = withContext(Dispatchers.IO) {
                    publisher.publish(selfProfile, "/", null, "bastion_config.bpb", contentRoot, null,
                        docIds = docIds, mapIds = mapIds,
                        annotationLayerIds = annotationLayerIds, waypointIds = waypointIds,
                    ) { progress -> _progress.value = progress }
                }
                // Tool data is staged into the same publish dir, so the peer pulls it alongside.
                val dataErrors = withContext(Dispatchers.IO) {
                    // Tool data is staged after content, and its errors are merged with the
                    // publish errors below.
                    stageModuleData(selfProfile, moduleItems)
                }
                _progress.value = null
                // This is set even when some items failed to stage. Only a thrown error leaves
                // hostReady false.
                _hostReady.value = true
                // Surface partial-share errors instead of swallowing them — if any
                // selected item didn't stage, the joiner would otherwise see an
                // incomplete listing with no signal that the selection was dropped.
                val allErrors = result.errors + dataErrors
                // Only the count and the first error reach the status line. The full list goes to
                // the log.
                _status.value = if (allErrors.isEmpty()) {
                    "Sharing your content — peers can join and pull."
                } else {
                    Log.w(TAG, "P2P host staged with ${allErrors.size} error(s): $allErrors")
                    "Shared with ${allErrors.size} problem(s): ${allErrors.first()}"
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope is not reported as a staging
                // failure.
                throw e
            } catch (e: Throwable) {
                Log.e(TAG, "P2P host staging failed", e)
                _progress.value = null
                _status.value = "Could not stage content: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /** Pickers over the installed modules' scanner and data calls. */
    private fun modulePickers() =
        ModuleHost.get(app)
            .let { ModuleDataPickers(it.scanner, it.data) }

    /** Item id → title from the listed inventory, captured when the user shares; used to
     *  title staged tool data. */
    private var lastShareableTitles: Map<String, String> = emptyMap()

    /**
     * Stages the picked modules' tool data into the publish dir, one ModuleDataSync
     * artifact per module package, through the staging client for [selfProfile].
     * Returns per-module errors (empty on success).
     */
    private suspend fun stageModuleData(
        selfProfile: SyncServerProfile,
        picked: Set<String>,
    ): List<String> {
        // An empty selection stages nothing and reports no errors.
        if (picked.isEmpty()) return emptyList()
        // A blank callsign becomes null, so the index records no author.
        val author = EnterpriseIdentityStore(prefs)
            .load().callsign.ifBlank { null }
        val data = ModuleHost.get(app).data
        val stage = ModuleDataSync(data, ModuleDataInbox.of(app),
            File(contentRoot, "publish"))
        // Same staging client the content publish uses, so tool data lands in the
        // directory the server reads.
        val client = stagingClientFactory(selfProfile)
        // The titles are read once, so every package in this share is titled from the same
        // snapshot.
        val titles = lastShareableTitles
        // There is one publish per module package. mapNotNull drops successful publishes, so only
        // failure messages are returned.
        return ModuleDataPickers.byPackage(picked).mapNotNull { (pkg, itemIds) ->
            val fileKeys = itemIds.map { ModuleDataPickers.itemKey(pkg, it) }
            val title = ModuleDataPickers.publishedTitle(fileKeys, titles, null)
            stage.publish(client, pkg, "/",
                SyncIndex.By(callsign = author),
                itemIds, title).exceptionOrNull()
                ?.let { "tool data: ${it.message}" }
        }
    }

    // ── Joiner ─────────────────────────────────────────────────────────────────

    fun startJoining() {
        if (!requireArmed()) return
        // Clearing joinHost makes submitCode fall back to the Wi-Fi Direct group-owner address.
        joinHost = null
        controller.start()
        controller.discover()
        _stage.value = Stage.DISCOVERING
        _status.value = "Scanning for a host…"
    }

    /** Connect to a discovered Wi-Fi Direct host. The LAN branches below use
     *  [LanController.Peer]; both flows funnel into the same pairing-code step. */
    fun joinPeer(peer: WifiDirectController.Peer) {
        // The stage stays DISCOVERING here. It moves to CONNECTED only when the session collector
        // in init sees a non-owner group.
        controller.connect(peer)
        _status.value = "Connecting to ${peer.name}…"
    }

    /** Wi-Fi-only join: discover hosts on the local network. */
    fun startJoiningLan() {
        if (!requireArmed()) return
        joinHost = null
        lan.discover()
        _stage.value = Stage.DISCOVERING
        _status.value = "Scanning the network for a host…"
    }

    /** Select a discovered LAN host. Advances to the pairing-code step in the same
     *  CONNECTED state the Wi-Fi Direct path reaches, so [submitCode] is shared. */
    fun joinLanPeer(peer: LanController.Peer) {
        joinHost = peer.host
        // A discovered peer advertises its own port, which replaces the default.
        joinPort = peer.port
        lan.stopDiscovery()
        _stage.value = Stage.CONNECTED
        _status.value = "Found ${peer.name}. Enter the 6-digit code shown on the host."
    }

    /** Join a LAN host by its address, without discovery. */
    fun joinLanByIp(ip: String) {
        // Surrounding spaces are removed. Blank input is ignored and leaves the stage unchanged.
        val host = ip.trim()
        if (host.isBlank()) return
        joinHost = host
        // A typed address carries no port, so the default is used.
        joinPort = 47820
        lan.stopDiscovery()
        _stage.value = Stage.CONNECTED
        _status.value = "Enter the 6-digit code shown on the host at $host."
    }

    /**
     * After [Stage.CONNECTED], the joiner has entered the 6-digit code the host showed.
     * Pulls from the host through the shared SyncRunner. Works for both transports: the
     * connection's group-owner address (Wi-Fi Direct) or the discovered / typed LAN host
     * from [joinLanPeer] / [joinLanByIp].
     */
    fun submitCode(code: String, activeProfile: OperationalProfile) {
        // LAN join sets an explicit host; otherwise the Wi-Fi Direct group-owner
        // address is the host (null while not attached to a group at all).
        val host = joinHost ?: controller.session.value?.groupOwnerAddress
        // With no host, the stage stays CONNECTED or DISCOVERING and only the status changes.
        if (host.isNullOrBlank()) {
            _status.value = "Not connected to a host yet."
            return
        }
        // The stage changes before the launch, so the UI shows the transfer immediately.
        _stage.value = Stage.TRANSFERRING
        _status.value = null
        keepAliveIfBackgroundScope()
        pullJob = scope.launch {
            // The code is trimmed before it becomes the client password. joinPort is the LAN
            // peer's port or the default.
            val profileForSync = p2pProfile(host, code.trim(), joinPort)
            val scopes = RemoteScopePlanner.readScopes(profileForSync.remotePath, null)
            // stats stays null if the runner never reports them, and describeStats then prints
            // "content imported."
            var stats: SyncRunner.PullStats? = null
            // Wrap the transfer so a failed pull doesn't leave the UI stuck on TRANSFERRING.
            runCatching {
                runner.run(profileForSync, activeProfile, scopes,
                    onStats = { stats = it },
                    moduleDataSync = ModuleDataSync.phase(app, profileForSync, null,
                        File(app.cacheDir, "module-data")),
                    onProgress = { prog -> _progress.value = prog },
                )
            }.onSuccess { completed ->
                _progress.value = null
                // The tool notice is offered whenever any item was handed over or held for review,
                // whatever the outcome.
                if (completed.items.any {
                        it.action == SyncLogItem.Action.HANDED_OVER ||
                            it.action == SyncLogItem.Action.HELD_FOR_REVIEW
                    }) {
                    ToolNotices.offer(app)
                }
                when (completed.outcome) {
                    SyncOutcome.SUCCESS -> { _stage.value = Stage.DONE
                        _status.value = "Pull complete — ${describeStats(stats)}" }
                    SyncOutcome.PARTIAL -> {
                        Log.w(TAG, "P2P pull partial: ${completed.errorMessage}")
                        _stage.value = Stage.DONE
                        // Only the first element of the split is counted and quoted.
                        val notes = PendingNote.split(completed.errorMessage).first
                        _status.value = "Pull finished with ${notes.size} problem(s) — " +
                            "${describeStats(stats)} First: ${notes.firstOrNull()}"
                    }
                    SyncOutcome.FAILED -> {
                        Log.e(TAG, "P2P pull failed: ${completed.errorMessage}")
                        // FAILED returns to CONNECTED, so the user can re-enter the code without
                        // discovering again.
                        _stage.value = Stage.CONNECTED
                        _status.value = "Pull failed: ${completed.errorMessage ?: "unknown error"}"
                    }
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                _progress.value = null
                // A thrown error also returns to CONNECTED, for the same retry path.
                _stage.value = Stage.CONNECTED
                // A pairing-code mismatch gets its own hint; anything else is logged.
                _status.value = if (e is PairingCodeMismatchException) {
                    "Wrong code — check it with the host and re-enter."
                } else {
                    Log.e(TAG, "P2P pull failed", e)
                    "Pull failed: ${e.message ?: e.javaClass.simpleName}"
                }
            }
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    /**
     * Lets go of the radios when no session needs them: while idle the Wi-Fi Direct receiver and
     * the network discovery are stopped, and a finished pull is ended. A hosting or running
     * session is left alone (closing the network gate ends it).
     */
    fun releaseIfIdle() {
        when (_stage.value) {
            Stage.IDLE -> {
                runCatching { controller.stop() }
                runCatching { lan.stop() }
            }
            Stage.DONE -> stop(_status.value)
            else -> Unit
        }
    }

    fun stop(message: String? = null) {
        // Each teardown call is wrapped on its own, so one that throws neither skips the others
        // nor skips the state reset below.
        runCatching { pullJob?.cancel() }
        pullJob = null
        runCatching { server?.stop() }
        runCatching { identity?.destroy() }
        runCatching { controller.stop() }
        runCatching { lan.stop() }
        // joinPort goes back to the default so a later typed-in or Wi-Fi Direct join does not
        // reuse a discovered peer's port.
        server = null; identity = null; joinHost = null; joinPort = 47820
        // The staging dir is not recreated here. beginHosting does that.
        stagingRoot.deleteRecursively()
        stagingManifest.clear()
        _pairingCode.value = null; _hostAddress.value = null; _hostReady.value = false
        _shareable.value = null
        _progress.value = null
        // Once the stage is IDLE, the gate collector will not call stop again when the gate
        // closes.
        _stage.value = Stage.IDLE
        _status.value = message
    }

    /**
     * Status-line summary of what a pull did. Distinguishes a host that has NOTHING
     * importable (0 new AND 0 already-in-library AND 0 unchanged) from one whose content
     * was already imported, so we don't tell the user "sharing nothing" when the host
     * actually has files we chose to skip.
     */
    private fun describeStats(stats: com.quamevio.bastion.sync.SyncRunner.PullStats?): String {
        // For example, stats of 3 new, 2 duplicates and 0 unchanged give "3 new, 2 already in your
        // library." All three at zero give the "isn't sharing" line.
        if (stats == null) return "content imported."
        if (stats.newFiles == 0 && stats.duplicates == 0 && stats.skippedUnchanged == 0) return "the host isn't sharing anything yet."
        val parts = mutableListOf("${stats.newFiles} new")
        if (stats.duplicates > 0) parts.add("${stats.duplicates} already in your library")
        if (stats.skippedUnchanged > 0) parts.add("${stats.skippedUnchanged} unchanged (skipped)")
        return parts.joinToString(", ") + "."
    }

    private fun requireArmed(): Boolean {
        if (!NetworkGate.armed.value) {
            _status.value = "Arm the network gate before starting a P2P session."
            return false
        }
        return true
    }

    /**
     * The pairing code is the profile password, which clientFactory hands to WifiDirectSyncClient.
     */
    private fun p2pProfile(host: String, code: String, port: Int = 47820) = SyncServerProfile(
        id = "p2p-peer", name = "P2P peer", host = host, port = port,
        password = code, transport = Transport.WIFI_DIRECT, remotePath = "/",
    )
}
