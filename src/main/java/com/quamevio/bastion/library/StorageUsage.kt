/*
 * Measures the app's storage footprint and deletes reclaimable files. computeUsage reads every
 * document row once on the IO dispatcher, checks whether each COPIED document's file still exists,
 * and assigns each existing file to a storage root. It then adds up the database files, the maps
 * folder, both caches and the leftovers. leftovers builds the list of reclaimable files that both
 * the usage figure and cleanLeftovers use, rebuilding it on every call, so P2P staging files
 * depend on the session stage at that moment.
 */
package com.quamevio.bastion.library

import android.app.Application
import android.content.Context
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.sync.p2p.P2pSessionManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Storage accounting: what Bastion uses, where it lives (per storage root),
 * and the sweep of leftover files.
 */
object StorageUsage {

    /**
     * One entry of copiedByRoot: a root label with the byte total and file count assigned to it.
     */
    data class RootUsage(val label: String, val bytes: Long, val count: Int)

    data class Usage(
        val copiedCount: Int,
        val copiedBytes: Long,
        val copiedByRoot: List<RootUsage>,
        val linkedCount: Int,
        /** COPIED documents whose file path is blank or no longer points to a file. */
        val missingCopyCount: Int,
        val dbBytes: Long,
        val mapsBytes: Long,
        val cacheBytes: Long,
        val leftoverBytes: Long,
        val leftoverCount: Int
    )

    suspend fun computeUsage(context: Context): Usage = withContext(Dispatchers.IO) {
        val dao = BastionDatabase.getInstance(context).documentDao()
        val docs = dao.getAllOnce()
        val roots = StorageLocation.availableRoots(context)

        var copiedCount = 0
        var copiedBytes = 0L
        var linkedCount = 0
        var missing = 0
        val byRoot = LinkedHashMap<String, Pair<Long, Int>>()
        for (d in docs) {
            // Any storageMode other than "COPIED" counts as linked, and linked files add no bytes
            // to any total.
            if (d.storageMode == "COPIED") {
                val f = d.filePath.takeIf { it.isNotBlank() }?.let { File(it) }
                if (f != null && f.isFile) {
                    copiedCount++
                    val len = f.length()
                    copiedBytes += len
                    // The most specific (longest) matching root owns the file.
                    val owner = roots.filter { f.absolutePath.startsWith(it.path) }
                        .maxByOrNull { it.path.length }?.label ?: "Other"
                    // A file under no root goes to "Other"; with roots /a and /a/b, the file
                    // /a/b/x.pdf matches both and /a/b wins as the longer path. Because byRoot is
                    // a LinkedHashMap, roots appear in the order their first file was seen.
                    val cur = byRoot[owner] ?: (0L to 0)
                    byRoot[owner] = (cur.first + len) to (cur.second + 1)
                } else {
                    missing++
                }
            } else {
                linkedCount++
            }
        }

        val db = context.getDatabasePath("bastion.db")
        /**
         * The -wal and -shm sidecar files are summed with the main file, and any that are absent
         * are filtered out, so they count as zero.
         */
        val dbBytes = listOf(db, File(db.path + "-wal"), File(db.path + "-shm"))
            .filter { it.isFile }.sumOf { it.length() }

        val leftovers = leftovers(context)
        val contentRoot = StorageLocation.contentRoot(context)
        Usage(
            copiedCount = copiedCount,
            copiedBytes = copiedBytes,
            copiedByRoot = byRoot.map { (label, v) -> RootUsage(label, v.first, v.second) },
            linkedCount = linkedCount,
            missingCopyCount = missing,
            dbBytes = dbBytes,
            mapsBytes = dirSize(File(contentRoot, "maps")),
            cacheBytes = dirSize(context.cacheDir) + (context.externalCacheDir?.let { dirSize(it) } ?: 0L),
            leftoverBytes = leftovers.sumOf { it.length() },
            leftoverCount = leftovers.size
        )
    }

    /**
     * The reclaimable remainder: `.tmp` files in each root's library folder,
     * sync/publish staging, and P2P staging. P2P staging is only included
     * while the session is IDLE.
     */
    internal fun leftovers(context: Context): List<File> {
        val out = ArrayList<File>()
        StorageLocation.availableRoots(context).forEach { root ->
            File(root.path, "library").listFiles()?.forEach {
                if (it.isFile && it.name.endsWith(".tmp")) out.add(it)
            }
        }
        val contentRoot = StorageLocation.contentRoot(context)
        // The isFile filter keeps directories out of the list, so cleaning removes files but
        // leaves folders in place.
        File(contentRoot, "sync/incoming").walkBottomUp().forEach { if (it.isFile) out.add(it) }
        File(contentRoot, "publish").walkBottomUp().forEach { if (it.isFile) out.add(it) }
        val app = context.applicationContext as? Application
        // If the application context is not an Application, or the session is not IDLE,
        // p2p_staging is neither counted nor deleted.
        if (app != null && P2pSessionManager.get(app).stage.value == P2pSessionManager.Stage.IDLE) {
            File(context.filesDir, "p2p_staging").walkBottomUp().forEach { if (it.isFile) out.add(it) }
        }
        return out
    }

    /** Delete the leftovers; returns bytes freed. */
    suspend fun cleanLeftovers(context: Context): Long = withContext(Dispatchers.IO) {
        var freed = 0L
        leftovers(context).forEach { f ->
            val len = f.length()
            if (f.delete()) freed += len
        }
        freed
    }

    private fun dirSize(dir: File): Long {
        // A missing directory counts as 0 bytes.
        if (!dir.exists()) return 0L
        var total = 0L
        dir.walkBottomUp().filter { it.isFile }.forEach { total += it.length() }
        return total
    }
}
