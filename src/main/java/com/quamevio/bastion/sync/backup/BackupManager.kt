package com.quamevio.bastion.sync.backup

import android.content.Context
import android.util.Log
import com.quamevio.bastion.core.security.DbKeyProvider
import com.quamevio.bastion.database.BastionDatabase
import java.io.File
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONObject

object BackupManager {

    private const val TAG = "BackupManager"
    private const val STAGING_DIR = "backup_staging"
    private const val NEW_DB = "bastion.db.new"
    private const val RESTORED_DB = "restored.db"
    private const val RESTORED_PREFS = "restore_prefs.json"
    private const val MARKER = "restore.marker"

    private const val DB_NAME = "bastion.db"
    private const val PREFS_NAME = "bastion_prefs"
    private const val SCHEMA_VERSION = 4
    private const val MIN_PASSPHRASE_LEN = 12

    /** Thrown when an export is attempted with a passphrase shorter than [MIN_PASSPHRASE_LEN]. */
    class WeakPassphraseException : IllegalArgumentException(
        "Backup passphrase must be at least $MIN_PASSPHRASE_LEN characters",
    )

    /**
     * Returns a non-null error message if [passphrase] is not strong enough for backup, or `null`
     * if it is acceptable.
     */
    fun validatePassphrase(passphrase: CharArray): String? =
        if (passphrase.size < MIN_PASSPHRASE_LEN) {
            "Use at least $MIN_PASSPHRASE_LEN characters. A weak passphrase undermines " +
                "the entire backup's encryption."
        } else {
            null
        }

    /**
     * Exports the database + allowlisted prefs to an encrypted backup in `<context.filesDir>/
     * backup_staging/`. Returns the backup file. Throws [WeakPassphraseException] if the passphrase
     * is shorter than [MIN_PASSPHRASE_LEN].
     */
    suspend fun export(context: Context, passphrase: CharArray): File =
        withContext(Dispatchers.IO) {
            // validatePassphrase only reports; this check enforces the minimum even when the
            // caller skipped it.
            if (passphrase.size < MIN_PASSPHRASE_LEN) throw WeakPassphraseException()

            val dir = stagingDir(context).apply { mkdirs() }
            val salt = BackupCrypto.newSalt()
            // KDF iteration count; also recorded in the header for restore.
            val keys = BackupCrypto.derive(passphrase, salt, BackupCrypto.PBKDF2_ITERATIONS)
            val tmp = File(dir, "export_${System.nanoTime()}.db")
            val out = File(dir, "bastion-backup-${System.currentTimeMillis()}.bastionbak")
            try {
                sqlcipherExport(context, tmp, keys.kdbPassphrase)
                val dbPlain = tmp.readBytes()
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val prefsPlain = PrefsAllowList.extract(prefs).toString().toByteArray(Charsets.UTF_8)

                // The iteration count here must match the one passed to derive above: restore
                // derives its keys from this header value, and a mismatch yields different keys
                // and a failed open.
                val header =
                    BackupContainer.Header(
                        System.currentTimeMillis(),
                        appVersionName(context),
                        appVersionCode(context),
                        SCHEMA_VERSION,
                        BackupCrypto.PBKDF2_ITERATIONS,
                        salt,
                    )
                // The serialized header is the AAD for both segments, so altering the salt,
                // iteration count or any other header field makes opening either segment fail on
                // restore.
                val aad = header.toBytes()
                val dbSeg = BackupCrypto.seal(dbPlain, keys.kgcm, aad)
                val prefsSeg = BackupCrypto.seal(prefsPlain, keys.kgcm, aad)
                BackupContainer.write(out, aad, dbSeg, prefsSeg)
            } finally {
                keys.zeroize()
                // tmp holds the database encrypted under the backup-derived key; it is removed
                // whether or not sealing and writing succeed.
                tmp.delete()
            }
            out
        }

    /**
     * Uses SQLCipher's native `sqlcipher_export()` to write the live database into [target]
     * encrypted with [kdbPassphrase]. The path and passphrase are supplied as bound parameters
     * to ATTACH rather than concatenated into the SQL text.
     */
    private fun sqlcipherExport(
        context: Context,
        target: File,
        kdbPassphrase: ByteArray,
    ) {
        target.delete()
        val live = BastionDatabase.getInstance(context).openHelper.writableDatabase

        live.execSQL(
            "ATTACH DATABASE ? AS bak KEY ?",
            arrayOf(target.absolutePath, String(kdbPassphrase, Charsets.US_ASCII)),
        )
        try {
            // A query cursor does not run its statement until it is moved, so moveToFirst is what
            // actually performs the export.
            live.query("SELECT sqlcipher_export('bak')").use { cursor -> cursor.moveToFirst() }
        } finally {
            // Always detach (including on failure) so the next attach does not leak "bak".
            live.execSQL("DETACH DATABASE bak")
        }
    }

    /**
     * Decrypts [container] into a staged external DB + prefs JSON ready for apply-on-next-launch.
     * Re-keys the restored DB from the backup passphrase to this install's DbKeyProvider
     * passphrase, then writes the restore marker. The live DB is untouched on ANY failure.
     */
    suspend fun stageRestore(context: Context, container: File, passphrase: CharArray): Result<Unit> =
        withContext(Dispatchers.IO) {
            val dir = stagingDir(context)
            runCatching {
                val parsed = BackupContainer.read(container)
                val keys = BackupCrypto.derive(passphrase, parsed.header.salt, parsed.header.kdfIterations)
                // This install's DB passphrase; the restored DB is re-keyed to it.
                val principalPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val newPassphrase = DbKeyProvider(principalPrefs).getOrCreatePassphrase()
                try {
                    // Open + verify EVERYTHING before touching staged files or the live DB/prefs.
                    val dbPlain = BackupCrypto.open(parsed.dbSegment, keys.kgcm, parsed.headerBytes)
                    val prefsPlain = BackupCrypto.open(parsed.prefsSegment, keys.kgcm, parsed.headerBytes)

                    // Clearing first removes any marker left by earlier staging, so an old marker
                    // can never cover files from this attempt.
                    clearStaging(dir)
                    dir.mkdirs()
                    File(dir, RESTORED_DB).writeBytes(dbPlain)

                    // Re-key: open the restored DB with the BACKUP passphrase, change to ours.
                    val restored =
                        SQLiteDatabase.openDatabase(
                            File(dir, RESTORED_DB).absolutePath,
                            keys.kdbPassphrase,
                            null,
                            SQLiteDatabase.OPEN_READWRITE,
                            null, // hook
                        )
                    try {
                        // After this the staged DB opens with this install's passphrase, which is
                        // what the live database is opened with after the swap.
                        restored.changePassword(newPassphrase)
                    } finally {
                        restored.close()
                    }

                    // Make sure the prefs payload parses as JSON before staging it.
                    File(dir, RESTORED_PREFS).writeText(JSONObject(String(prefsPlain, Charsets.UTF_8)).toString())

                    // Marker is the LAST write: its presence means "staging is complete".
                    File(dir, MARKER).writeText("1")
                } finally {
                    keys.zeroize()
                    newPassphrase.fill(0)
                }
            }.onFailure {
                Log.w(TAG, "Restore staging failed; live install untouched.", it)
                // A failure can leave a partial restored.db without a marker; clearing removes it.
                clearStaging(dir)
            }.let { result ->
                result.exceptionOrNull()?.let { Result.failure(it.friendlyRestoreError()) } ?: result
            }
        }

    /** Converts decrypt/verify/format failures to a sanitized user message (AEAD errors leak no detail). */
    private fun Throwable.friendlyRestoreError(): Exception = when (this) {
        is BackupContainer.BackupFormatException -> Exception(message)
        is AEADBadTagException ->
            Exception("Wrong passphrase, or the backup file is corrupt or tampered.")
        else -> Exception(message ?: "Restore failed")
    }

    /**
     * If a staged restore is pending, swaps the DB file into place, restores prefs via the
     * allowlist and deletes the marker; if the staged DB is missing, clears the partial staging.
     * On any error the staging is cleared and startup continues normally.
     */
    fun applyPendingRestore(context: Context) {
        val dir = stagingDir(context)
        val marker = File(dir, MARKER)
        if (!marker.exists()) return // no pending restore; live install boots normally

        try {
            val restoredDb = File(dir, RESTORED_DB)
            // A marker without its database means staging is unusable, so it is discarded instead
            // of applied.
            if (!restoredDb.exists()) {
                clearStaging(dir)
                return
            }
            val liveDb = context.getDatabasePath(DB_NAME)
            liveDb.parentFile?.mkdirs()
            // Staging the copy beside the live file keeps the rename within one directory, where
            // it can normally succeed.
            val newDb = File(liveDb.parentFile, NEW_DB)
            restoredDb.copyTo(newDb, overwrite = true)

            // Remove the live DB and its sidecar files before swapping the restored DB in, so no
            // stale -wal/-journal is paired with the new main DB.
            for (sfx in listOf("", "-wal", "-shm", "-journal")) {
                // Sidecars belong to the old database; left in place they would be paired with the
                // new main file.
                File(liveDb.path + sfx).let { if (it.exists()) it.delete() }
            }
            // Main-DB swap by rename; falls back to copy-overwrite only if the rename fails.
            if (!newDb.renameTo(liveDb)) {
                newDb.copyTo(liveDb, overwrite = true)
                newDb.delete()
            }

            val restoredPrefs = File(dir, RESTORED_PREFS)
            if (restoredPrefs.exists()) {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // An error here happens after the swap; the catch clears staging, so the new
                // database stays and prefs are not retried.
                PrefsAllowList.apply(prefs, JSONObject(restoredPrefs.readText()))
            }

            // Clear marker + staging only AFTER the swap fully succeeds.
            marker.delete()
            clearStaging(dir)
            Log.i(TAG, "Restore applied; opening restored database.")
        } catch (e: Exception) {
            Log.e(TAG, "applyPendingRestore failed; clearing and falling through to normal boot.", e)
            // Cleanup errors are swallowed so startup is never blocked.
            runCatching { clearStaging(dir) }
        }
    }

    private fun stagingDir(context: Context) = File(context.filesDir, STAGING_DIR)

    private fun clearStaging(dir: File) {
        // Only direct children are deleted; the directory itself remains.
        if (dir.exists()) dir.listFiles()?.forEach { it.delete() }
    }

    private fun appVersionName(context: Context): String =
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        }.getOrDefault("?")

    private fun appVersionCode(context: Context): Long =
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toLong()
        }.getOrDefault(0L)
}
