package com.quamevio.bastion.library

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.edit
import androidx.core.net.toUri
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.library.model.FtsSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Optional companion-text ingestion.
 *
 * The user can point the app at a companion folder of per-document `.md`
 * files named `{md5}.md`. The scan lists the md5-named `.md` files and
 * backfills a local document's full-text content with
 * `FtsSource.COMPANION` on an md5 match. Companion text is never required:
 * a local md5 with no companion simply stays filename-only searchable.
 */
object CompanionLibrary {

    const val PREF_KEY_DIR = "lib_companion_dir"

    data class RescanResult(val documentsMatched: Int, val companionFilesSeen: Int)

    fun configuredDir(context: Context): Uri? =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(PREF_KEY_DIR, null)?.toUri()

    fun setConfiguredDir(context: Context, treeUri: Uri?) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit {
                // Passing null clears the setting, which turns companion lookup off.
                if (treeUri == null) remove(PREF_KEY_DIR)
                else putString(PREF_KEY_DIR, treeUri.toString())
            }
    }

    /**
     * The companion `{md5}.md` body for [md5], or null when no companion is
     * configured, the folder is unreadable, or there's no companion for this
     * md5 (the filename-only state).
     */
    suspend fun findCompanionText(context: Context, md5: String): String? =
        withContext(Dispatchers.IO) {
            val dir = configuredDir(context) ?: return@withContext null
            // Lists the whole folder on every call, so a single lookup costs a full directory
            // query.
            listCompanionFiles(context, dir)[md5 + SUFFIX]
                ?.let { readText(context, it) }
        }

    /**
     * One pass: list the companion folder's children, match `{md5}.md`
     * against every local row's md5, and backfill the matches' full-text
     * content (capped) tagged `FtsSource.COMPANION`.
     */
    suspend fun rescan(
        context: Context,
        documentDao: DocumentDao,
    ): RescanResult = withContext(Dispatchers.IO) {
        val dir = configuredDir(context)
            ?: return@withContext RescanResult(0, 0)
        val companions = listCompanionFiles(context, dir)
        var matched = 0
        for (doc in documentDao.getAllOnce()) {
            // Map keys are always lower-case, so a row matches only when its md5 is stored as
            // lower-case hex.
            val companion = companions["${doc.md5}${SUFFIX}"] ?: continue
            val body = readText(context, companion) ?: continue
            documentDao.backfillFts(
                doc.id,
                body.take(2_000_000),
                FtsSource.COMPANION,
            )
            // Counts only rows whose companion was found and read; unreadable files are skipped
            // silently.
            matched++
        }
        // companionFilesSeen is the count of distinct matching names, whether or not any local row
        // uses them.
        RescanResult(documentsMatched = matched, companionFilesSeen = companions.size)
    }

    /** lower-case `{md5}.md` name → document Uri, children of the tree. */
    private fun listCompanionFiles(context: Context, treeUri: Uri): Map<String, Uri> {
        val result = mutableMapOf<String, Uri>()
        try {
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri),
            )
            context.contentResolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                ),
                null, null, null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0) ?: continue
                    // Names are lower-cased before matching, so `ABC….MD` counts too; two files
                    // differing only in case collapse to one key, the later cursor row winning.
                    val name = cursor.getString(1)?.lowercase() ?: continue
                    if (!md5Name.matches(name)) continue
                    result[name] =
                        DocumentsContract.buildDocumentUriUsingTree(treeUri, id)
                }
            }
        } catch (_: Exception) {
            // folder gone/revoked → nothing matches
        }
        return result
    }

    private fun readText(context: Context, uri: Uri): String? = try {
        // Reads the whole file into memory and decodes it as UTF-8, replacing malformed bytes
        // rather than failing.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
    } catch (_: Exception) {
        null // unreadable → skip quietly
    }

    private val md5Name = Regex("^[0-9a-f]{32}\\.md\$")
    private const val SUFFIX = ".md"
    private const val PREF_NAME = "bastion_prefs"
}
