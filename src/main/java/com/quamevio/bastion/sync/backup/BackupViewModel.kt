/*
 * Exposes backup export and restore to a UI through one observable state. Each public entry point
 * chooses a source or destination, either a SAF Uri or the default server when its transport is
 * SFTP, and passes a lambda to one of two launchers. Each launcher checks the passphrase
 * synchronously, publishes Working, then runs the work in viewModelScope. Export builds an
 * encrypted file with BackupManager and delivers it, ending in Done. Restore fetches a file and
 * stages it, ending in RestartToApply. A thrown exception becomes Error.
 */
package com.quamevio.bastion.sync.backup

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.sync.CredentialStore
import com.quamevio.bastion.sync.KeystoreCredentialStore
import com.quamevio.bastion.sync.SyncServerProfileRepository
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives backup export and restore. The passphrase is taken per operation and
 * its character copy is wiped once the operation ends.
 */
class BackupViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The credential store and the server repository are both built on this one preferences file.
     */
    private val prefs = application.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    internal val credentials: CredentialStore = KeystoreCredentialStore(prefs)
    private val serverRepo = SyncServerProfileRepository(prefs, credentials)

    /**
     * Writable state is internal, so code in the same module can set it; observers use the
     * read-only state below.
     */
    internal val _state = MutableStateFlow<BackupUiState>(BackupUiState.Idle)
    val state: StateFlow<BackupUiState> = _state.asStateFlow()

    fun defaultServer(): SyncServerProfile? = serverRepo.defaultProfile()

    /** The default server when it speaks SFTP, the one transport a backup goes over. */
    private fun sftpServer(): SyncServerProfile? = defaultServer()?.takeIf { it.transport == Transport.SFTP }

    /** Validates a passphrase entry before running (null = valid). */
    fun validate(passphrase: String): String? =
        BackupManager.validatePassphrase(passphrase.toCharArray())

    /**
     * Returns to Idle, for example after the UI has shown a Done or Error result.
     */
    fun resetState() { _state.value = BackupUiState.Idle }

    /** Exports the backup to a user-picked file (SAF). */
    fun exportToFile(passphrase: String, target: Uri) {
        launchExport(passphrase) { file ->
            BackupDestination.writeToSaf(getApplication(), file, target).getOrThrow()
            "Backup written."
        }
    }

    /** Exports the backup and uploads it to the configured SFTP server. */
    fun exportToSftp(passphrase: String) {
        // With no SFTP default, the call reports Error at once and launches nothing.
        val profile = sftpServer()
            ?: run { _state.value = BackupUiState.Error("No SFTP server profile configured."); return }
        launchExport(passphrase) { file ->
            BackupDestination.uploadToSftp(profile, credentials, file, file.name).getOrThrow()
            "Backup uploaded to ${profile.name}."
        }
    }

    /** Restores from a user-picked file (SAF). */
    fun restoreFromFile(passphrase: String, source: Uri) {
        launchRestore(passphrase) { BackupDestination.readFromSaf(getApplication(), source).getOrThrow() }
    }

    /** Restores from a backup on the SFTP server. */
    fun restoreFromSftp(passphrase: String, remoteName: String) {
        val profile = sftpServer()
            ?: run { _state.value = BackupUiState.Error("No SFTP server profile configured."); return }
        launchRestore(passphrase) {
            // nanoTime in the name keeps two restores from writing to the same cache file.
            val tmp = File(getApplication<Application>().cacheDir, "restore_sftp_${System.nanoTime()}.bastionbak")
            BackupDestination.downloadFromSftp(profile, credentials, remoteName, tmp).getOrThrow()
            tmp
        }
    }

    /**
     * An invalid passphrase sets Error before any coroutine starts. The string that deliver
     * returns becomes the Done message.
     */
    private fun launchExport(passphrase: String, deliver: suspend (File) -> String) {
        val err = BackupManager.validatePassphrase(passphrase.toCharArray())
        if (err != null) { _state.value = BackupUiState.Error(err); return }
        _state.value = BackupUiState.Working("Encrypting backup…")
        viewModelScope.launch {
            val pass = passphrase.toCharArray()
            // The file stays null if export throws, so the finally skips the delete.
            var file: File? = null
            try {
                file = BackupManager.export(getApplication(), pass)
                // A failed write or upload throws from getOrThrow inside deliver, and the catch
                // below turns it into Error.
                val summary = deliver(file)
                _state.value = BackupUiState.Done(summary)
            } catch (e: Exception) {
                _state.value = BackupUiState.Error(e.message ?: "Export failed")
            } finally {
                // Wipes this coroutine's char copy; the String parameter itself is immutable and
                // cannot be wiped.
                pass.fill('\u0000')
                file?.delete() // remove any encrypted temp copy from cache
            }
        }
    }

    /**
     * Follows the same pattern as launchExport; fetch supplies the backup file.
     */
    private fun launchRestore(passphrase: String, fetch: suspend () -> File) {
        val err = BackupManager.validatePassphrase(passphrase.toCharArray())
        if (err != null) { _state.value = BackupUiState.Error(err); return }
        _state.value = BackupUiState.Working("Validating backup…")
        viewModelScope.launch {
            val pass = passphrase.toCharArray()
            var file: File? = null
            try {
                file = fetch()
                BackupManager.stageRestore(getApplication(), file, pass).getOrThrow()
                // Staging succeeded; this state tells the UI that a restart is needed to apply it.
                _state.value = BackupUiState.RestartToApply
            } catch (e: Exception) {
                _state.value = BackupUiState.Error(e.message ?: "Restore failed")
            } finally {
                pass.fill('\u0000')
                // Deletes whatever file fetch returned, whether staging succeeded or failed.
                file?.delete()
            }
        }
    }
}
