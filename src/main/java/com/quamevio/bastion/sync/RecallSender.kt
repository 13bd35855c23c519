package com.quamevio.bastion.sync

import android.app.Application
import android.content.Context
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.library.StorageLocation
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncLogItem
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.sync.provisioning.ProvisioningApplier
import com.quamevio.bastion.sync.provisioning.ProvisioningCodec
import com.quamevio.bastion.sync.provisioning.ProvisioningExporter
import com.quamevio.bastion.sync.provisioning.RevocationStore
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Delivers pending recalls. A requested recall stays pending (persisted in
 * preferences) until [NetworkGate] is armed, then a Gold round is sent.
 *
 * A round re-seals the provisioning config together with the current
 * revocations, uploads it to the Gold write root, and removes revoked
 * documents, maps and app installers from the server. The outcome is
 * published in [lastResult] and written to the sync history.
 */
object RecallSender {

    private const val KEY_PENDING = "recall_send_pending"

    private lateinit var app: Application
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicBoolean(false)
    @Volatile private var requestCount = 0

    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()

    private val _lastResult = MutableStateFlow<String?>(null)
    val lastResult: StateFlow<String?> = _lastResult.asStateFlow()

    fun init(application: Application) {
        app = application
        _pending.value = prefs().getBoolean(KEY_PENDING, false)
        // Each time the gate reports armed while a recall is pending, a round starts. This also
        // picks up a recall persisted before the process restarted.
        scope.launch { NetworkGate.armed.collect { if (it && _pending.value) send() } }
    }

    /** Request a recall send; it runs at once if the network gate is armed. */
    fun request() {
        // Before init there are no preferences to persist into, so the request is dropped.
        if (!::app.isInitialized) return
        // The flag is persisted first so that a pending recall survives process death.
        synchronized(this) {
            requestCount++
            prefs().edit().putBoolean(KEY_PENDING, true).apply()
            _pending.value = true
        }
        if (NetworkGate.armed.value) scope.launch { send() }
    }

    private fun prefs() = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /** One Gold recall round; only one runs at a time. */
    private suspend fun send() {
        // Only one round runs at a time. A call made while a round is active returns at once; the
        // active round starts another when it ends if a request arrived meanwhile.
        if (!running.compareAndSet(false, true)) return
        val roundStart = synchronized(this) { requestCount }
        try {
            val prefs = prefs()
            val credStore = KeystoreCredentialStore(prefs)
            val licenseManager = LicenseManager(prefs)
            val identity = EnterpriseIdentityStore(prefs).load()
            // Without an enterprise licence and the Gold admin role, nothing is sent and the
            // recall stays pending with no message.
            if (!(licenseManager.isEnterpriseUnlocked() && identity.role == EnterpriseRole.GOLD_ADMIN)) {
                return
            }
            val repo = SyncServerProfileRepository(prefs, credStore)
            // With no default profile, the round ends silently and stays pending.
            val profile = repo.defaultProfile() ?: return
            val passphrase = credStore.getProvisioningPassphrase()
            if (passphrase == null) {
                _lastResult.value = "Recall waiting: set the provisioning passphrase first."
                return
            }
            val db = BastionDatabase.getInstance(app)
            val revocationStore = RevocationStore(prefs)
            val allRevocations = revocationStore.issues()

            // fresh config = full enterprise export + current revocations
            val bundle = ProvisioningExporter(
                db.categoryDao(), db.waypointDao(), db.documentDao(),
                db.toolLoadoutDao(), db.toolShortcutDao(),
                ProfileRepository(prefs), repo, db.emergencyPinDao(),
            ).export("Unit HQ", licenseManager.activeLicenseCode(), allRevocations)
            val sealed = ProvisioningCodec.seal(bundle, passphrase.toCharArray())

            // upload config + purge revoked content from the server root
            val clientFor: (SyncServerProfile) -> SyncClient = { p ->
                if (p.transport == Transport.HTTPS) {
                    HttpsSyncClient(credStore, resumeDir = HttpsSyncClient.resumeDir(app))
                } else {
                    SftpSyncClient(credStore)
                }
            }
            val contentRoot = StorageLocation.contentRoot(app)
            val publisher = ContentPublisher(
                clientFor, db.documentDao(), db.mapPackageDao(), db.categoryDao(),
                db.annotationLayerDao(), db.annotationDao(), db.waypointDao(),
                app.contentResolver,
            )
            val goldRoot = RemoteScopePlanner.goldWriteRoot(profile.remotePath)
            // config-only run: no content is selected for upload
            val published = publisher.publish(
                profile = profile,
                goldRoot = goldRoot,
                bundleFile = sealed,
                bundleName = "bastion_config.bpb",
                contentRoot = contentRoot,
                categories = emptySet(), docIds = emptySet(), mapIds = emptySet(),
                annotationLayerIds = emptySet(),
            ) { }
            // Content is purged only after the config upload succeeds. On failure the flag stays
            // set, so the round is retried on the next armed transition or request.
            if (!published.bundleUploaded) {
                _lastResult.value = "Recall not sent yet: ${published.errors.firstOrNull() ?: "server unreachable"}"
                return
            }
            // revoked documents and maps are cleaned below Gold, then the
            // revoked app installers are removed from the Gold apps module.
            val contentRevocations = allRevocations.filter { it.kind == "DOCUMENT" || it.kind == "MAP" }
            // Only DOCUMENT and MAP revocations drive the below-Gold cleanup. Installers are
            // matched by their MD5 instead.
            val contentRefs = contentRevocations.map { it.ref }.toSet()
            val installerMd5s = revocationStore.appFileMd5s()
            var removed = 0
            val errors = mutableListOf<String>()
            // The server connection is skipped when there are no content refs and no installer
            // hashes to remove.
            if (contentRefs.isNotEmpty() || installerMd5s.isNotEmpty()) {
                val client = clientFor(profile)
                try {
                    client.connect(profile).getOrThrow()
                    // below-Gold copies first
                    val curator = ShareCurator(java.io.File(app.cacheDir, "curation").apply { mkdirs() })
                    val silver = curator.cleanupBelowGold(
                        client, profile.remotePath, contentRefs, true,
                    )
                    val gold = curator.removeFromModule(client, goldRoot, "apps", installerMd5s)
                    removed = silver.removed + gold.removed
                    errors += silver.errors + gold.errors
                } finally {
                    // Disconnects even when connect or cleanup throws.
                    client.disconnect()
                }
            }
            // Pending is cleared only once the config is uploaded. Cleanup errors do not keep the
            // recall pending; they appear in the result text and make the history entry PARTIAL.
            synchronized(this) {
                val stillPending = requestCount != roundStart
                prefs.edit().putBoolean(KEY_PENDING, stillPending)
                    .putLong("provisioning_settings_published_at", bundle.createdAt).apply()
                _pending.value = stillPending
            }
            ProvisioningApplier.noteSelfPublished(prefs, bundle.createdAt)
            // For example, removed = 3 gives " · 3 server copies removed", and 0 adds nothing.
            val removedLine = when (removed) {
                0 -> ""
                1 -> " · 1 server copy removed"
                else -> " · $removed server copies removed"
            }
            // For example, with two errors this gives " Not cleaned: e1; e2."
            val cleanupLine = errors.takeIf { it.isNotEmpty() }
                ?.let { " Not cleaned: ${it.joinToString("; ")}." }.orEmpty()
            _lastResult.value =
                "Recall sent to the unit$removedLine.$cleanupLine"

            // sync history entry listing the newly recalled items
            val history = SyncHistoryRepository(db.syncHistoryDao())
            // The history lists only refs not yet in sentRefs. They are marked sent after this
            // entry is written, so each item appears in one entry only.
            history.add(
                SyncHistoryEntry(
                    serverId = profile.id,
                    transport = profile.transport,
                    filesDownloaded = 0,
                    // The one file sent is the re-sealed config.
                    filesUploaded = 1,
                    bytesTransferred = sealed.size.toLong(),
                    durationMs = 0L,
                    outcome = if (errors.isEmpty()) SyncOutcome.SUCCESS else SyncOutcome.PARTIAL,
                    errorMessage = errors.takeIf { it.isNotEmpty() }?.joinToString("\n"),
                    label = "Recall sent",
                    items = allRevocations.filterNot { it.ref in revocationStore.sentRefs() }.map {
                        // Any kind other than DOCUMENT or MAP is logged as an app.
                        val type = when (it.kind) {
                            "DOCUMENT" -> "book"
                            "MAP" -> "map"
                            else -> "app"
                        }
                        SyncLogItem(
                            SyncLogItem.Action.RECALLED, type,
                            revocationStore.titleOf(it.ref) ?: it.ref,
                            "all devices",
                        )
                    },
                ),
            )
            // recalled — stop re-listing these every round
            revocationStore.markSent(allRevocations.map { it.ref }.toSet())
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported as a failed recall.
            throw e
        } catch (e: Exception) {
            // Any failure leaves the pending flag set, so the recall is retried later.
            _lastResult.value = "Recall not sent yet: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Releases the single-round guard on every exit, including the early returns above.
            running.set(false)
            if (requestCount != roundStart && NetworkGate.armed.value) scope.launch { send() }
        }
    }
}
