/*
 * Runs one unattended sync pass and reports it as an Outcome. It reads the shared preferences,
 * picks the default server profile, and returns early for library sources or SFTP profiles without
 * a pinned fingerprint. Otherwise it builds a SyncRunner with database-backed importers and
 * mergers and a transport-specific client factory, then plans read scopes and an optional peer
 * pull from the enterprise identity. Finally it arms NetworkGate around runner.run and maps the
 * result or any exception to an Outcome. Every early return happens before arming, so the gate is
 * never left armed by setup.
 */
package com.quamevio.bastion.sync.autosync

import android.content.Context

import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.library.ImportHandler
import com.quamevio.bastion.library.StorageLocation
import com.quamevio.bastion.maps.AnnotationMerger
import com.quamevio.bastion.maps.MapPackageRepository
import com.quamevio.bastion.maps.WaypointMerger
import com.quamevio.bastion.sync.FtpsSyncClient
import com.quamevio.bastion.sync.HostKeyUnverifiedException
import com.quamevio.bastion.sync.HttpsSyncClient
import com.quamevio.bastion.sync.KeystoreCredentialStore
import com.quamevio.bastion.sync.ModuleDataSync
import com.quamevio.bastion.sync.RemoteScopePlanner
import com.quamevio.bastion.sync.SftpSyncClient
import com.quamevio.bastion.sync.SyncClient
import com.quamevio.bastion.sync.SyncHistoryRepository
import com.quamevio.bastion.sync.SyncRunner
import com.quamevio.bastion.sync.SyncServerProfileRepository
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport

import java.io.File

/**
 * Runs one unattended sync per worker execution using the same [SyncRunner] pipeline as the
 * interactive sync.
 *
 *  - It only syncs the DEFAULT sync-server profile; with no saved profile the run is a no-op
 *    ([Outcome.NoServer]).
 *  - A Local-Library pairing has no profile to auto-run; [Outcome.NoServer] likewise.
 *  - An SFTP profile without a pinned host fingerprint is refused ([Outcome.Untrusted]) rather than
 *    accepted on first contact.
 *
 * The run arms the process-wide [NetworkGate] for its duration and always disarms it in a finally.
 */
object AutoSyncRunner {

    /**
     * The four results callers must handle: Done carries the downloaded-file count and SyncOutcome
     * from the run's history, Failed carries an error message, and NoServer and Untrusted carry no
     * data.
     */
    sealed interface Outcome {
        data class Done(val filesDownloaded: Int, val outcome: SyncOutcome) : Outcome
        data class Failed(val message: String) : Outcome
        data object NoServer : Outcome
        data object Untrusted : Outcome
    }

    /** Run one sync pass against the default server profile. */
    suspend fun runOnce(context: Context): Outcome {
        // One prefs instance backs the credential store, profile repositories, license and
        // enterprise store, so they all read and write the same file.
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        val credentialStore = KeystoreCredentialStore(prefs)
        val serverRepo = SyncServerProfileRepository(prefs, credentialStore)
        val profile = serverRepo.defaultProfile() ?: return Outcome.NoServer
        if (profile.sourceKind == SourceKind.LIBRARY) return Outcome.NoServer // nothing to poll
        // isNullOrBlank treats an empty or whitespace-only fingerprint as missing, so the check
        // happens before any client is built.
        if (profile.transport == Transport.SFTP &&
            profile.hostKeyFingerprint.isNullOrBlank()) return Outcome.Untrusted

        val db = BastionDatabase.getInstance(context)
        val enterpriseStore = EnterpriseIdentityStore(prefs)
        // SyncRunner calls this factory with a profile. Any transport other than SFTP or HTTPS
        // falls through to an FTPS client.
        val clientFactory: (SyncServerProfile) -> SyncClient = { p: SyncServerProfile ->
            when (p.transport) {
                Transport.SFTP -> SftpSyncClient(credentialStore)
                // When the server reports its identity, the callback stores grants and callsign in
                // the enterprise store and saves the lane on the profile with id p.id.
                Transport.HTTPS -> HttpsSyncClient(
                    credentials = credentialStore,
                    resumeDir = HttpsSyncClient.resumeDir(context),
                    onServerIdentity = { grants, lane, callsign ->
                        enterpriseStore.applyServerIdentity(grants, callsign)
                        serverRepo.updateLane(p.id, lane)
                    },
                )
                else -> FtpsSyncClient()
            }
        }
        val runner = SyncRunner(
            clientFactory = clientFactory,
            prefs = prefs,
            importRoot = StorageLocation.contentRoot(context),
            importer = ImportHandler(context, db.documentDao()),
            mapPackages = MapPackageRepository.create(context, db.mapPackageDao()),
            annotationMerger = AnnotationMerger(db.annotationLayerDao(), db.annotationDao()),
            waypointMerger = WaypointMerger(db.waypointDao()),
            history = SyncHistoryRepository(db.syncHistoryDao()),
        )

        val license = LicenseManager(prefs)
        val identity = if (license.isEnterpriseUnlocked()) enterpriseStore.load() else null
        // This flag is only true when no enterprise identity was loaded, for example with a locked
        // license but a stored provisioning passphrase.
        val needsProvisioningPassphrase =
            identity == null && credentialStore.hasProvisioningPassphrase()
        val scopes = RemoteScopePlanner.readScopes(
            profile.remotePath, identity, needsProvisioningPassphrase,
        )
        // Peer pull needs an unlocked enterprise license and a non-null shared root. The lane
        // anchor combines the profile's lane with the device id.
        val peerPull = if (license.isEnterpriseUnlocked()) {
            val id = enterpriseStore.load()
            val lane = RemoteScopePlanner.laneAnchor(
                profile.lane, id.deviceId,
            )
            val root = RemoteScopePlanner.peerSharedRoot(
                profile.remotePath, id.teamName,
            )
            // pullTeamShares defaults to false when the preference has never been set.
            if (root != null) SyncRunner.PeerPull(
                root = root,
                ownLaneAnchor = lane,
                pullTeamShares = prefs.getBoolean("sync_pull_team_shares", false),
            ) else null
        } else null
        val activeProfile = ProfileRepository(prefs).activeProfile()
        // Arming happens only after all setup succeeds, so the finally below is the only place
        // that disarms it.
        NetworkGate.arm()
        return try {
            // The progress lambda is empty because no UI observes an unattended run.
            val history = runner.run(
                profile = profile,
                activeProfile = activeProfile,
                remoteScopes = scopes,
                peerPull = peerPull,
                enterpriseLane = if (identity != null) profile.remotePath else null,
                moduleDataSync = ModuleDataSync.phase(
                    context, profile, identity, File(context.cacheDir, "module-data"),
                ),
            ) { _: SyncProgress -> }
            Outcome.Done(history.filesDownloaded, history.outcome)
        } catch (_: HostKeyUnverifiedException) {
            // This catch is checked before the general Exception branch, so a host-key
            // verification failure maps to Untrusted instead of Failed.
            Outcome.Untrusted
        } catch (e: Exception) {
            // Catch Exception, not Throwable: errors such as OutOfMemoryError propagate.
            Outcome.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            // Always re-seal, also after a failed run.
            NetworkGate.disarm()
        }
    }
}
