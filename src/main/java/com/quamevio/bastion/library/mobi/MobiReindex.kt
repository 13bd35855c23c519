package com.quamevio.bastion.library.mobi

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.library.ImportHandler
import com.quamevio.bastion.library.epub.EpubBook
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.library.model.FtsSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * One-time pass that parses already-imported MOBI books again and applies
 * what the fresh parse gives:
 * - a formatted book adopts its layout, with its saved places carried across;
 * - every book gets its search text refreshed (capped);
 * - a copied book gets its flat sidecar rewritten, unless it is text-only and
 *   already has saved places.
 *
 * A book whose file is gone, that can't be read, or that the parser turns away
 * is skipped. One book failing is logged and skipped. The done flag is set once
 * the pass completes, so later starts do nothing.
 */
class MobiReindex(
    private val context: Context,
    private val db: BastionDatabase,
    private val prefs: SharedPreferences,
) {

    /**
     * Runs the pass and reports how many books it re-indexed, or `null` when
     * the pass has already been done. [onlyIds] narrows the pass to those books.
     */
    suspend fun runOnce(onlyIds: Set<String>? = null): Int? {
        // Null means the pass was already done, which is different from zero books changed.
        if (prefs.getBoolean(DONE_FLAG, false)) return null
        val candidates = db.documentDao().getAllOnce()
            .filter { selects(it) && (onlyIds == null || it.id in onlyIds) }
        var changed = 0
        for (doc in candidates) {
            try {
                if (refresh(doc)) changed++
            } catch (e: Exception) {
                // Logs only the first 8 characters of the id and the exception class, not its
                // message.
                Log.w(TAG, "Skipped one MOBI (${doc.id.take(8)}): ${e.javaClass.simpleName}")
            }
        }
        // Committed synchronously, and set even when books were skipped or onlyIds narrowed the
        // pass, so skipped books are not retried on later starts.
        prefs.edit().putBoolean(DONE_FLAG, true).commit()
        if (changed > 0) {
            Log.i(TAG, "Re-indexed $changed MOBI books.")
        }
        return changed
    }

    /** Re-parses [doc] and applies whatever it gained. Reports whether it changed. */
    private suspend fun refresh(doc: DocumentEntity): Boolean {
        val referenced = doc.storageMode == "REFERENCED"
        val file = if (referenced) copyReferenced(doc) ?: return false else File(doc.filePath)
        return try {
            // Checked inside the try so that a referenced copy is still deleted when it is not a
            // regular file.
            if (!file.isFile) return false
            val result = MobiBook.open(file.absolutePath)
            // Read the current row; a book no longer in the library is skipped.
            val current = db.documentDao().getById(doc.id) ?: return false
            // Saved places are a reading position, any bookmark or any highlight.
            val hasSavedPlaces = current.readingPositionJson != null ||
                db.bookmarkDao().getForDocument(doc.id).isNotEmpty() ||
                db.highlightDao().getForDocument(doc.id).isNotEmpty()

            val action = plan(result, copied = !referenced, hasSavedPlaces = hasSavedPlaces)
                ?: return false
            val sidecar = ImportHandler.mobiSidecar(doc.filePath)

            action.adopt?.let { book ->
                // The old sidecar is only read for a copied book.
                MobiLayoutMigration(db.documentDao(), db.bookmarkDao(), db.highlightDao())
                    .adopt(
                        current,
                        book,
                        { if (!referenced && sidecar.isFile) sidecar.readText() else null },
                    )
            }
            // The search text is capped at 2,000,000 characters, so a 3,000,000-character book
            // indexes only its first 2,000,000. The sidecar keeps the full text.
            db.documentDao().backfillFts(doc.id, action.searchText, FtsSource.NATIVE)
            action.sidecarText?.let { text ->
                val temp = File(sidecar.path + ".tmp")
                temp.writeText(text)
                // A rename onto an existing file can fail on some filesystems, so the old sidecar
                // is deleted and the rename retried. Writing to the temp file first means an
                // interrupted write never leaves a partial sidecar.
                if (!temp.renameTo(sidecar)) {
                    sidecar.delete()
                    temp.renameTo(sidecar)
                }
            }
            // Counts as changed even when only the search text was refreshed.
            true
        } finally {
            // The cached copy of a referenced book is removed on every exit, including the early
            // returns and exceptions inside the try.
            if (referenced) file.delete()
        }
    }

    /** Copies a referenced book into the cache for the parser, or null when it can't be read. */
    private fun copyReferenced(doc: DocumentEntity): File? {
        return try {
            val dir = File(context.cacheDir, "mobi-reindex").also { it.mkdirs() }
            val out = File(dir, "${doc.id}.mobi")
            context.contentResolver.openInputStream(Uri.parse(doc.sourceUri))?.use { input ->
                out.outputStream().use { input.copyTo(it) }
            } ?: return null
            out
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val TAG = "MobiReindex"
        const val DONE_FLAG = "mobi_reindex_v1_done"

        /**
         * Whether a pass may touch [doc]: an available MOBI indexed as text-only
         * or not at all, whose source URI (referenced) or file path is still set.
         */
        fun selects(doc: DocumentEntity): Boolean =
            doc.format == DocumentFormat.MOBI &&
                (doc.ftsSource == FtsSource.NATIVE || doc.ftsSource == FtsSource.NONE) &&
                doc.available &&
                when (doc.storageMode) {
                    "REFERENCED" -> !doc.sourceUri.isNullOrBlank()
                    else -> doc.filePath.isNotBlank()
                }

        /** Everything we would write for one book. */
        data class Refresh(
            val searchText: String,
            /** The new flat sidecar, or null to leave the existing one. */
            val sidecarText: String?,
            /** A formatted layout tree to adopt, or null for text-only. */
            val adopt: EpubBook?,
        )

        /**
         * Plans one book from the result of a fresh parse, or null when the
         * parser turned the file away.
         *
         * The sidecar is rewritten only for a copied book. A text-only book
         * keeps its sidecar while it has saved places. The search text is
         * capped in length.
         */
        fun plan(result: MobiBook.Result, copied: Boolean, hasSavedPlaces: Boolean): Refresh? =
            when (result) {
                is MobiBook.Result.Formatted -> Refresh(
                    searchText = result.text.take(2_000_000),
                    sidecarText = if (copied) result.text else null,
                    adopt = result.book,
                )
                is MobiBook.Result.TextOnly -> Refresh(
                    searchText = result.text.take(2_000_000),
                    sidecarText = if (copied && !hasSavedPlaces) result.text else null,
                    adopt = null,
                )
                is MobiBook.Result.Unsupported -> null
            }

        /** Runs the pass in the background unless it is already done. */
        fun launch(context: Context, db: BastionDatabase, prefs: SharedPreferences) {
            // The done flag is also checked here so no scope is created once the pass is done.
            if (prefs.getBoolean(DONE_FLAG, false)) return
            CoroutineScope(SupervisorJob() +
                Dispatchers.IO).launch {
                try {
                    // The application context keeps the background work from holding a
                    // shorter-lived context.
                    MobiReindex(context.applicationContext, db, prefs).runOnce()
                } catch (e: Exception) {
                    // The done flag is set only at the end of runOnce, so a failure before that
                    // point leaves it unset and the pass runs again.
                    Log.e(TAG,
                        "MOBI re-index failed; it runs again next start.", e)
                }
            }
        }
    }
}
