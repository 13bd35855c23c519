package com.quamevio.bastion.library

import android.content.Context
import com.quamevio.bastion.database.CategoryDao
import com.quamevio.bastion.database.CategoryResolver
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.library.epub.EpubParser
import com.quamevio.bastion.library.mobi.MobiTextExtractor
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.library.model.FtsSource
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Finds and re-adopts **orphaned library files** — book files sitting in a
 * library folder that no [DocumentEntity] points at.
 *
 * Recovery re-adopts a file with native text extraction,
 * [ImportHandler.mobiSidecar] for MOBIs and
 * [CompanionLibrary.findCompanionText] for PDFs, and backfills search via
 * [DocumentDao.backfillFts].
 *
 * No existing entity is touched; a duplicate-content orphan is collapsed (its
 * file deleted — the library copy survives at its real path); every other
 * orphan lands in ONE "Recovered" category; a failing file is counted and
 * skipped without aborting the run.
 */
class LibraryReconciler(
    private val context: Context,
    private val documentDao: DocumentDao,
    private val categoryDao: CategoryDao,
) {

    /** Roots to reconcile: every available root's `library/` plus the primary
     *  library dir, existing directories only, deduplicated by canonical path. */
    private fun libraryRoots(): List<File> =
        ((StorageLocation.availableRoots(context).map { File(it.path, "library") })
            + StorageLocation.libraryDir(context))
            .filter { it.isDirectory }
            .associateBy { runCatching { it.canonicalPath }.getOrDefault(it.absolutePath) }
            .values.toList()

    /** Is [file] inside one of OUR library roots (never touch anything else)? */
    private fun isUnderLibraryRoot(file: File): Boolean {
        val canon = runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)
        return libraryRoots().any { root ->
            val rc = runCatching { root.canonicalPath }.getOrDefault(root.absolutePath)
            // The trailing separator keeps a sibling such as "library2" from matching root
            // "library"; the root path itself also counts as inside.
            canon == rc || canon.startsWith(rc + File.separator)
        }
    }

    /** Is [f] the kind of file we catalogue — a supported book at the top of a
     *  library root (not `.tmp`, not a MOBI `.txt` sidecar)? */
    private fun isContentCandidate(f: File): Boolean {
        if (!f.isFile) return false
        val name = f.name
        // Temp files are never adopted. They are left for sweepStaleTemps.
        if (name.endsWith(".tmp", ignoreCase = true)) return false
        if (SIDECAR_RE.matches(name)) return false
        return DocumentFormat.fromFileName(name) != null
    }

    /** Candidate files under any root whose path no entity references. */
    suspend fun scanOrphans(): List<File> = withContext(Dispatchers.IO) {
        // Rows match files by exact absolutePath string, without canonicalizing either side.
        val referenced = documentDao.getAllOnce()
            .map { it.filePath }
            .filter { it.isNotBlank() }
            .toHashSet()
        // Only direct children of each root are checked. A root that cannot be listed yields
        // nothing.
        libraryRoots().flatMap { root ->
            (root.listFiles()?.asList().orEmpty())
                .filter { isContentCandidate(it) && it.absolutePath !in referenced }
        }
    }

    /** Number of orphans, without recovering them. */
    suspend fun countOrphans(): Int = scanOrphans().size

    /**
     * Each orphan adds to exactly one of recovered, duplicatesCollapsed or failed, so those three
     * sum to the scanned total. tmpCleaned is counted apart.
     */
    data class Summary(
        val recovered: Int,
        val duplicatesCollapsed: Int,
        val failed: Int,
        val tmpCleaned: Int,
    )

    /**
     * Re-adopt every orphan, reporting progress after each file, then sweep
     * stale temp files.
     */
    suspend fun recover(
        onProgress: suspend (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Summary = withContext(Dispatchers.IO) {
        val orphans = scanOrphans()
        val total = orphans.size
        // md5 → live file, for rows that exist: duplicate-content detection.
        val liveByMd5 = HashMap<String, File>()
        // Rows with a blank path or a missing file are skipped. If two rows share an md5, the last
        // one listed wins.
        for (d in documentDao.getAllOnce()) {
            if (d.filePath.isBlank()) continue
            val f = File(d.filePath)
            if (f.exists()) liveByMd5[d.md5] = f
        }

        var recovered = 0
        var collapsed = 0
        var failed = 0
        var done = 0
        var recoveredCategoryId: String? = null

        for (orphan in orphans) {
            coroutineContext.ensureActive()
            try {
                val md5 = md5Of(orphan)
                val live = liveByMd5[md5]
                // The path check keeps an orphan from being treated as its own duplicate. exists()
                // is re-checked because the file may have gone since the map was built.
                if (live != null && live.exists() && live.absolutePath != orphan.absolutePath) {
                    // The library copy survives — collapse.
                    if (collapseDuplicate(orphan)) collapsed++ else failed++
                } else {
                    val format = DocumentFormat.fromFileName(orphan.name)
                    if (format == null) {
                        failed++
                    } else {
                        // The category is resolved once per run and only when something is
                        // adopted, so a run that only collapses duplicates creates no category.
                        val catId = recoveredCategoryId
                            ?: ensureRecoveredCategory().also { recoveredCategoryId = it }
                        adoptNew(orphan, md5, format, catId)
                        // A later orphan with identical bytes in this run then collapses into this
                        // file instead of becoming a second entity.
                        liveByMd5[md5] = orphan
                        recovered++
                    }
                }
            } catch (_: Exception) {
                failed++
            }
            // Every orphan advances progress, whatever its outcome, so the last report is (total,
            // total).
            done++
            onProgress(done, total)
        }

        val tmpCleaned = sweepStaleTemps()
        Summary(recovered, collapsed, failed, tmpCleaned)
    }

    /** Delete the orphan ONLY if its path is inside one of OUR library roots. */
    private fun collapseDuplicate(orphan: File): Boolean {
        // Nothing outside the library roots is ever deleted. Such a file counts as failed.
        if (!isUnderLibraryRoot(orphan)) return false
        return runCatching { orphan.delete() }.getOrDefault(false)
    }

    /** Insert one entity for a fresh orphan and backfill its search text. */
    private suspend fun adoptNew(
        file: File,
        md5: String,
        format: DocumentFormat,
        categoryId: String,
    ) {
        val id = UUID.randomUUID().toString()
        val path = file.absolutePath

        // Body text, extracted directly from the file.
        val text = when (format) {
            DocumentFormat.TXT ->
                runCatching { file.readText().take(2_000_000) }.getOrNull()
            DocumentFormat.EPUB ->
                runCatching {
                    EpubParser.extractPlainText(path).take(2_000_000)
                }.getOrNull()
            DocumentFormat.MOBI -> when (val r = MobiTextExtractor.extract(path)) {
                is MobiTextExtractor.Result.Success -> {
                    // A failed sidecar write is ignored. Sidecars end in ".mobi.txt"/".prc.txt",
                    // which SIDECAR_RE keeps out of later scans.
                    runCatching { ImportHandler.mobiSidecar(path).writeText(r.text) }
                    r.text.take(2_000_000)
                }
                is MobiTextExtractor.Result.Unsupported -> null
            }
            // PDFs have no extracted body text — a companion text is looked up after insert.
            DocumentFormat.PDF -> null
        }

        val title = reconstructTitle(format, path, text)
        // lastModified() returns 0 when unknown, so the import time stands in.
        val createdAt = file.lastModified().takeIf { it > 0 } ?: System.currentTimeMillis()
        documentDao.insert(
            DocumentEntity(
                id,
                title,
                path,
                format,
                categoryId,
                null,
                createdAt,
                null,
                null,
                md5,
                FtsSource.NONE,
                "COPIED",
                null,
                true,
            ),
        )
        // Native text wins. A companion text is only looked up for PDFs, whose text is always null
        // here.
        if (!text.isNullOrBlank()) {
            documentDao.backfillFts(id, text, FtsSource.NATIVE)
            return
        }
        if (format != DocumentFormat.PDF) return
        val companionText = CompanionLibrary.findCompanionText(context, md5)
        if (companionText != null) {
            documentDao.backfillFts(id, companionText.take(2_000_000), FtsSource.COMPANION)
        }
    }

    /**
     * Title for a recovered book: for TXT/MOBI the first non-blank line (at
     * most 120 chars), for EPUB the parsed title; otherwise
     * "Recovered <FORMAT>".
     */
    private fun reconstructTitle(format: DocumentFormat, path: String, text: String?): String {
        // For example, an EPUB with no readable title becomes "Recovered EPUB".
        val fallback = "Recovered ${format.name}"
        return when (format) {
            DocumentFormat.TXT, DocumentFormat.MOBI ->
                text?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()
                    ?.take(120)?.takeIf { it.isNotBlank() } ?: fallback
            DocumentFormat.EPUB ->
                runCatching<String> { EpubParser.parse(path, false).title.trim() }
                    .getOrDefault("")
                    .ifBlank { fallback }
            DocumentFormat.PDF -> fallback
        }
    }

    private suspend fun ensureRecoveredCategory(): String {
        val resolver = CategoryResolver(categoryDao)
        return when (val typed = resolver.createTyped("LIBRARY", RECOVERED_CATEGORY)) {
            is CategoryResolver.Typed.Created -> typed.category.id
            is CategoryResolver.Typed.Existing -> typed.category.id
            // "Recovered" is a valid name by construction.
            CategoryResolver.Typed.Invalid -> error("\"Recovered\" is a usable category name")
        }
    }

    /**
     * Sweep interrupted-write `*.tmp` files left in the library roots — an
     * hour's grace keeps a writer still in flight off-limits.
     */
    private fun sweepStaleTemps(): Int {
        val now = System.currentTimeMillis()
        var cleaned = 0
        for (root in libraryRoots()) {
            root.listFiles()?.forEach { f ->
                if (f.isFile && f.name.endsWith(".tmp", ignoreCase = true) &&
                    now - f.lastModified() > TMP_STALE_MS && isUnderLibraryRoot(f)
                ) {
                    // Only files actually deleted are counted. A failed delete is skipped
                    // silently.
                    if (runCatching { f.delete() }.getOrDefault(false)) cleaned++
                }
            }
        }
        return cleaned
    }

    private fun md5Of(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // 16 digest bytes become 32 lowercase hex chars.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /** One bucket for everything recovery adopts. */
        const val RECOVERED_CATEGORY = "Recovered"
        /**
         * Matches "book.mobi.txt" or "BOOK.PRC.TXT", in any case.
         */
        private val SIDECAR_RE = Regex(""".*\.(mobi|prc)\.txt$""", RegexOption.IGNORE_CASE)
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, one hour.
         */
        private const val TMP_STALE_MS = 60L * 60L * 1000L
    }
}
