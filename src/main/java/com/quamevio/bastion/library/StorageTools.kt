/*
 * Finds documents kept as app-private copies whose identical file also exists in a linked storage
 * tree, then switches them to point at that source and deletes the copy. startScan walks each
 * persisted read-permitted tree once and indexes its files by size. It then MD5-hashes only the
 * same-size candidates, compares them with each copy's stored hash, and publishes the result as
 * Scanned. startConvert proceeds only from that Scanned state, updating each document row,
 * recording the source and deleting the copy. Both share one job, so either call is ignored while
 * the other runs, and state moves from Idle through Scanning and Scanned, then Converting, to Done
 * or Failed.
 */
package com.quamevio.bastion.library

import android.content.ContentResolver
import android.content.Context
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.ContentSourceEntity
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide convert-to-reference scan/state machine. Outlives any screen,
 * so a running scan or convert keeps going and its state stays available.
 */
object StorageTools {

    /**
     * Progress and result values published through state; each phase replaces the previous value
     * rather than adding to it.
     */
    sealed interface ConvertState {
        data object Idle : ConvertState

        /**
         * Starts as Scanning(0, 0) before the number of copied documents is known.
         */
        data class Scanning(val checked: Int, val total: Int) : ConvertState

        /**
         * bytes is the summed size of the matched copies, which is what a later convert would try
         * to free; unmatchedCopies counts copies with no identical tree file.
         */
        data class Scanned(
            val matches: List<StorageTools.Match>,
            val bytes: Long,
            val unmatchedCopies: Int
        ) : ConvertState

        data class Converting(val done: Int, val total: Int) : ConvertState

        data class Done(val converted: Int, val freedBytes: Long, val errors: List<String>) : ConvertState

        data class Failed(val message: String) : ConvertState
    }

    data class Match(
        val docId: String,
        val title: String,
        val fileBytes: Long,
        val sourceUri: String,
        val treeUri: String,
        val treeLabel: String
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones, and IO suits
     * the blocking database, file and provider calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private val _state = MutableStateFlow<ConvertState>(ConvertState.Idle)

    val state: StateFlow<ConvertState> = _state.asStateFlow()

    /** Back to Idle — but never while a scan/convert is still running. */
    fun reset() {
        if (job?.isActive == true) return
        _state.value = ConvertState.Idle
    }

    fun startScan(context: Context) {
        if (job?.isActive == true) return
        // The application context is kept because the job can outlive the calling screen.
        val appContext = context.applicationContext
        job = scope.launch {
            try {
                _state.value = ConvertState.Scanning(0, 0)
                _state.value = scan(appContext)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _state.value = ConvertState.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun startConvert(context: Context) {
        // Converting uses the matches captured in this Scanned snapshot, so it does nothing from
        // any other state.
        val scanned = _state.value as? ConvertState.Scanned ?: return
        if (job?.isActive == true) return
        val appContext = context.applicationContext
        job = scope.launch {
            try {
                _state.value = convert(appContext, scanned.matches)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _state.value = ConvertState.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private data class TreeFile(
        val uri: android.net.Uri,
        val size: Long,
        val treeUri: String,
        val label: String
    )

    private suspend fun scan(context: Context): ConvertState.Scanned {
        val db = BastionDatabase.getInstance(context)
        /**
         * Only COPIED documents whose copy file still exists on disk are considered.
         */
        val copiedDocs = db.documentDao().getAllOnce()
            .filter { it.storageMode == "COPIED" && it.filePath.isNotBlank() && File(it.filePath).isFile }
        if (copiedDocs.isEmpty()) {
            return ConvertState.Scanned(emptyList(), 0, 0)
        }

        // Walk every linked tree once, not once per document.
        val bySize = HashMap<Long, MutableList<TreeFile>>()
        val resolver = context.contentResolver
        for (perm in resolver.persistedUriPermissions) {
            if (!perm.isReadPermission || !android.provider.DocumentsContract.isTreeUri(perm.uri)) continue
            // A tree that fails to resolve or list is skipped without aborting the whole scan.
            runCatching {
                val rootDoc = android.provider.DocumentsContract.getTreeDocumentId(perm.uri)
                walk(perm.uri, resolver, perm.uri.lastPathSegment ?: "Linked source", bySize, rootDoc)
            }
        }

        /**
         * Keyed by URI string, so a tree file that is a candidate for several copies is hashed
         * only once.
         */
        val md5Cache = HashMap<String, String?>()
        val matches = mutableListOf<Match>()
        var checked = 0
        var unmatchedCopies = 0
        for (doc in copiedDocs) {
            _state.value = ConvertState.Scanning(++checked, copiedDocs.size)
            val copyFile = File(doc.filePath)
            val size = copyFile.length()
            // Size is a cheap prefilter: a 1,048,576-byte copy is hashed only against tree files
            // of exactly 1,048,576 bytes, and zero-length copies never match because walk drops
            // empty files.
            val candidates = bySize[size].orEmpty()
            // The first candidate whose hash equals the document's stored md5 wins, and the
            // remaining candidates are not hashed.
            val match = candidates.firstOrNull { candidate ->
                scanMd5Of(md5Cache, resolver, candidate.uri) == doc.md5
            }
            if (match != null) {
                matches += Match(
                    docId = doc.id,
                    title = doc.title,
                    fileBytes = size,
                    sourceUri = match.uri.toString(),
                    treeUri = match.treeUri,
                    treeLabel = match.label
                )
            } else {
                unmatchedCopies++
            }
        }
        return ConvertState.Scanned(matches, matches.sumOf { it.fileBytes }, unmatchedCopies)
    }

    private fun walk(
        treeUri: android.net.Uri,
        resolver: ContentResolver,
        label: String,
        bySize: HashMap<Long, MutableList<TreeFile>>,
        docId: String
    ) {
        // Recurses through subfolders by querying each folder's children, so deep trees cost one
        // query per folder.
        val childrenUri = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        try {
            resolver.query(
                childrenUri,
                arrayOf(
                    android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
                    android.provider.DocumentsContract.Document.COLUMN_SIZE
                ),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val childId = cursor.getString(0) ?: continue
                    val mime = cursor.getString(1)
                    if (mime == android.provider.DocumentsContract.Document.MIME_TYPE_DIR) {
                        walk(treeUri, resolver, label, bySize, childId)
                    } else {
                        val size = if (cursor.isNull(2)) -1L else cursor.getLong(2)
                        // Files of unknown or zero size are not indexed, so they can never be
                        // matched.
                        if (size <= 0L) continue
                        bySize.getOrPut(size) { mutableListOf() }.add(
                            TreeFile(
                                uri = android.provider.DocumentsContract.buildDocumentUriUsingTree(treeUri, childId),
                                size = size,
                                treeUri = treeUri.toString(),
                                label = label
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Folders that can't be listed are skipped.
        }
    }

    private fun scanMd5Of(cache: HashMap<String, String?>, resolver: ContentResolver, uri: android.net.Uri): String? {
        // A cached null (unreadable file) is looked up again on the next call.
        return cache.getOrPut(uri.toString()) {
            runCatching {
                val digest = MessageDigest.getInstance("MD5")
                resolver.openInputStream(uri)?.use { input ->
                    DigestInputStream(input, digest).use { dis ->
                        val buffer = ByteArray(64 * 1024)
                        // Reading to end of stream is only needed so the DigestInputStream feeds
                        // every byte into the digest.
                        while (dis.read(buffer) >= 0) Unit
                    }
                } ?: return@getOrPut null
                // Lowercase two-digit hex per byte, giving a 32-character string for MD5.
                digest.digest().joinToString("") { "%02x".format(it) }
            }.getOrNull()
        }
    }

    private suspend fun convert(context: Context, matches: List<Match>): ConvertState.Done {
        val db = BastionDatabase.getInstance(context)
        var converted = 0
        var freed = 0L
        val errors = mutableListOf<String>()
        matches.forEachIndexed { index, match ->
            _state.value = ConvertState.Converting(index + 1, matches.size)
            try {
                // The row is re-read because it may have been deleted or already converted since
                // the scan; such entries are skipped without counting as errors.
                val doc = db.documentDao().getById(match.docId) ?: return@forEachIndexed
                if (doc.storageMode != "COPIED") return@forEachIndexed
                val copyFile = File(doc.filePath)
                // The row is switched before the file is touched, so if this update throws, the
                // error is recorded and the copy is left in place.
                db.documentDao().update(doc.copy(filePath = "", storageMode = "REFERENCED", sourceUri = match.sourceUri))
                db.contentSourceDao().upsert(
                    ContentSourceEntity(
                        doc.md5,
                        match.sourceUri,
                        match.treeUri,
                        match.treeLabel,
                        System.currentTimeMillis()
                    )
                )
                // Length is read before deleting, since a deleted file reports 0, and it counts
                // toward freed only if the delete succeeds.
                val freedBytes = copyFile.length()
                if (copyFile.delete()) freed += freedBytes
                // A sibling file with the same path plus ".txt" is removed along with the copy, if
                // present.
                File(copyFile.absolutePath + ".txt").let { if (it.isFile) it.delete() }
                converted++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                errors += "${match.title}: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        return ConvertState.Done(converted, freed, errors)
    }
}
