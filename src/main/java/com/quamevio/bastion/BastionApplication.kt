package com.quamevio.bastion

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.quamevio.bastion.core.diagnostics.Diagnostics
import com.quamevio.bastion.core.location.GpsController
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy
import com.quamevio.bastion.core.security.DbBootState
import com.quamevio.bastion.core.security.DbKeyProvider
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.SecureWindow
import com.quamevio.bastion.core.ui.EmergencyButtonStyle
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.CategoryCleanup
import com.quamevio.bastion.library.mobi.MobiReindex
import com.quamevio.bastion.library.pdftext.PdfTextIndexer
import com.quamevio.bastion.maps.MapLabelLanguage
import com.quamevio.bastion.maps.MapThemeController
import com.quamevio.bastion.modules.ModuleHost
import com.quamevio.bastion.sync.RecallSender
import com.quamevio.bastion.sync.autosync.AutoSyncConfig
import com.quamevio.bastion.sync.autosync.AutoSyncScheduler
import com.quamevio.bastion.sync.backup.BackupManager
import com.quamevio.bastion.ui.theme.ThemeController
import java.io.File
import java.io.FileInputStream
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Application entry point.
 *
 * Initializes the app-wide controllers, opens the encrypted database with the per-install
 * passphrase and applies the saved network and auto-sync settings. If the encrypted database
 * cannot be opened, the app is put into recovery mode.
 */
class BastionApplication : Application() {

    /**
     * Setup order matters: the controllers start first, then the SQLCipher library loads, then any
     * staged restore is applied, and only then is the database opened.
     */
    override fun onCreate() {
        super.onCreate()

        Diagnostics.init(this)
        SecureWindow.coverEveryActivity(this)
        LockController.init(this)
        RecallSender.init(this)
        ThemeController.init(this)
        MapThemeController.init(this)
        MapLabelLanguage.init(this)
        EmergencyButtonStyle.init(this)
        GpsController.init(this)
        // Load the SQLCipher native library before the database is opened.
        System.loadLibrary("sqlcipher")

        // Apply a staged backup restore before the database is opened.
        BackupManager.applyPendingRestore(this)

        // Debuggable builds: remove a leftover plaintext database so it is recreated encrypted.
        val isDebugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebugBuild) {
            deletePlaintextDatabaseIfPresent()
        }
        // Open the encrypted database; on failure the app enters recovery mode.
        try {
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // If this passphrase does not match the one the existing file was created with, the
            // failure is caught below and the app enters recovery mode.
            val passphrase = DbKeyProvider(prefs).getOrCreatePassphrase()
            val handle = BastionDatabase.getInstance(this, SupportOpenHelperFactory(passphrase))
            // These background jobs are inside the try, so they run only when a database handle
            // was obtained.
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .let { CategoryCleanup.launch(handle, it) }
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .let { MobiReindex.launch(this, handle, it) }
            PdfTextIndexer.noteInstalled(this)
            PdfTextIndexer.requestAuto(this)
            // Starts the module watchers (installs, removals, links), which need the database.
            ModuleHost.get(this)
        } catch (ex: Exception) {
            Log.e(TAG, "Encrypted database unavailable — entering recovery mode.", ex)
            // The root composable observes DbBootState.failed and shows RecoveryGate instead of
            // the app content.
            DbBootState.markFailed()
        }

        // Install the saved network policy.
        val gatePrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // This is outside the try, so the network policy is installed even when the database
        // failed to open.
        NetworkGate.setPolicy(NetworkGatePolicy.load(gatePrefs))

        // Schedule or cancel auto-sync from the saved settings.
        val autoSyncPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        AutoSyncScheduler.apply(this, AutoSyncConfig.load(autoSyncPrefs))
    }

    /**
     * Deletes a plaintext bastion.db together with its -wal, -shm and -journal files, so the
     * next open creates an encrypted database.
     */
    private fun deletePlaintextDatabaseIfPresent() {
        val dbFile: File = getDatabasePath(DB_NAME)
        // The header check keeps an already encrypted bastion.db from being deleted. Only a
        // plaintext one is removed.
        if (!dbFile.exists() || !isPlaintextSqlite(dbFile)) return
        Log.w(TAG, "Plaintext $DB_NAME detected (debug) — deleting for one-time encrypted recreate.")
        // The empty suffix deletes bastion.db itself. Stale -wal, -shm or -journal files left
        // beside a new encrypted file would not belong to it.
        for (sidecar in listOf("", "-wal", "-shm", "-journal")) {
            // Missing files are skipped, and the result of delete is not checked.
            File("${dbFile.path}$sidecar").takeIf(File::exists)?.delete()
        }
    }

    /** True when [file] starts with the plaintext SQLite header; false on anything unreadable. */
    private fun isPlaintextSqlite(file: File): Boolean {
        // Reads exactly SQLITE_MAGIC.size bytes, which is 15 for "SQLite format 3".
        val prefixLen = SQLITE_MAGIC.size
        return try {
            FileInputStream(file).use { input ->
                val head = ByteArray(prefixLen)
                // A file shorter than the prefix reads fewer bytes and counts as not plaintext.
                input.read(head) == prefixLen && head.contentEquals(SQLITE_MAGIC)
            }
        } catch (e: Exception) {
            // An unreadable file is reported as not plaintext, so it is left in place.
            false
        }
    }

    companion object {
        // Header prefix of a plaintext SQLite file; an encrypted database does not start with it.
        private val SQLITE_MAGIC = "SQLite format 3".toByteArray(Charsets.US_ASCII)
        private const val DB_NAME = "bastion.db"
        /**
         * The key, cleanup, reindex, network and auto-sync settings all share this one preferences
         * file.
         */
        private const val PREFS_NAME = "bastion_prefs"
        private const val TAG = "BastionApplication"
    }
}
