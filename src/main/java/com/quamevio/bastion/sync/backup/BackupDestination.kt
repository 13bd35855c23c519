package com.quamevio.bastion.sync.backup

import android.content.Context
import android.net.Uri
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.sync.CredentialStore
import com.quamevio.bastion.sync.SftpSyncClient
import com.quamevio.bastion.sync.joinRemotePath
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves a backup container between local files and a SAF document (Uri) or an SFTP server.
 */
object BackupDestination {

    private const val REMOTE_SUBDIR = "backups"

    /**
     * Streams a locally-built container out to a SAF destination the user picked.
     */
    suspend fun writeToSaf(context: Context, container: File, target: Uri): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching<Unit> {
                // A null stream from the resolver falls through to the throw below, which
                // runCatching reports as a failure rather than a crash.
                context.contentResolver.openOutputStream(target)?.use { out ->
                    container.inputStream().use { input -> input.copyTo(out) }
                } ?: throw java.io.IOException("Could not open the selected location for writing")
            }
        }

    /**
     * Copies a SAF-picked `.bastionbak` into the app cache and returns the cached file,
     * so it can be opened by absolute path.
     */
    suspend fun readFromSaf(context: Context, source: Uri): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The nanoTime suffix gives each restore its own cache file, so repeated restores
                // do not overwrite each other; the returned file is left in place for the caller.
                val cached = File(context.cacheDir, "restore_in_${System.nanoTime()}.bastionbak")
                context.contentResolver.openInputStream(source)?.use { input ->
                    cached.outputStream().use { out -> input.copyTo(out) }
                } ?: throw java.io.IOException("Could not open the selected backup file")
                cached
            }
        }

    /**
     * Uploads a locally-built container to `<server.remotePath>/backups/<remoteName>`.
     * A disarmed network gate fails closed.
     */
    suspend fun uploadToSftp(
        server: SyncServerProfile,
        credentials: CredentialStore,
        container: File,
        remoteName: String,
    ): Result<Unit> = transfer(server, credentials) { client ->
        client.upload(
            localPath = container.absolutePath,
            remotePath = joinRemotePath(joinRemotePath(server.remotePath, REMOTE_SUBDIR), remoteName),
        ) { _, _ -> }.getOrThrow()
    }

    /** Downloads `<server.remotePath>/backups/<remoteName>` to [destination]. */
    suspend fun downloadFromSftp(
        server: SyncServerProfile,
        credentials: CredentialStore,
        remoteName: String,
        destination: File,
    ): Result<Unit> = transfer(server, credentials) { client ->
        client.download(
            remotePath = joinRemotePath(joinRemotePath(server.remotePath, REMOTE_SUBDIR), remoteName),
            localPath = destination.absolutePath,
        ) { _, _ -> }.getOrThrow()
    }

    private suspend fun transfer(
        server: SyncServerProfile,
        credentials: CredentialStore,
        block: suspend (SftpSyncClient) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Checked before any client is built, so a disarmed gate never opens a connection; it
        // returns a failure instead of throwing.
        if (!NetworkGate.armed.value) {
            return@withContext Result.failure(
                IllegalStateException("Network gate is disarmed — arm it on the Sync screen before an SFTP backup."),
            )
        }

        val client = SftpSyncClient(credentials)
        val outcome = runCatching {
            // getOrThrow turns a failed connect into a throw, so the block is skipped and the
            // connect error becomes the outcome.
            client.connect(server).getOrThrow()
            block(client)
        }
        client.disconnect() // runs on both the success and the throw path
        // The transfer result is returned only after disconnect, so a failed upload or download
        // still closes the session.
        outcome
    }
}
