package com.quamevio.bastion.sync

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The index each inventory directory had the last time it was read.
 *
 * One file per directory under `<filesDir>/sync/inventories/<server>/`, written whole by [save] and
 * dropped with [forgetServer]. A missing or damaged file reads as absent.
 */
class InventoryMemory(private val root: File) {
    data class Kept(val entries: Map<String, SyncIndex.Entry>, val readAt: Long)

    fun save(serverId: String, dir: String, entries: Map<String, SyncIndex.Entry>, readAt: Long) {
        val folder = folderOf(serverId).apply { mkdirs() }
        val record = JSONObject()
            .put("dir", dir).put("readAt", readAt).put("index", SyncIndex.serialize(moduleOf(dir), entries))
        val target = File(folder, "${fileOf(dir)}.json")
        val tmp = File(folder, "${fileOf(dir)}.tmp")
        try {
            tmp.writeText(record.toString())   // write-then-promote: a crash mid-write never tears the list
            if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }   // new content beats old
        } catch (_: Throwable) { tmp.delete() }   // a failed write drops only the temporary file
    }

    fun load(serverId: String, dir: String): Kept? = read(File(folderOf(serverId), "${fileOf(dir)}.json"))?.second

    /** The remembered lists for the direct children of [parent], keyed by directory. */
    fun under(serverId: String, parent: String): Map<String, Kept> {
        val prefix = parent.trimEnd(*charArrayOf()) + "/"
        val folder = folderOf(serverId)
        return (folder.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { file -> read(file) }
            .filter { (dir, _) -> dir.startsWith(prefix) && dir.removePrefix(prefix).trimEnd(*charArrayOf()).none { it == '/' } }
            .toMap()
    }

    /** Drops everything remembered for [serverId]. */
    fun forgetServer(serverId: String) { folderOf(serverId).deleteRecursively() }

    /** A missing or damaged record reads as absent. */
    private fun read(file: File): Pair<String, Kept>? = try { if (!file.isFile) null else {
        val json = JSONObject(file.readText())
        val entries = SyncIndex.parseOrNull(json.getString("index")) ?: return null
        json.getString("dir") to Kept(entries, json.getLong("readAt"))
    } } catch (_: Throwable) { null }

    private fun folderOf(serverId: String) = File(root, serverId.replace(Regex(""), "_"))
    private fun fileOf(dir: String) = MessageDigest.getInstance("SHA-1").digest(dir.toByteArray(Charsets.UTF_8))
        .joinToString("") { "".format(it) }
    /** The last path segment of [dir]. */
    private fun moduleOf(dir: String) = dir.trimEnd(*charArrayOf()).substringAfterLast('/')

    companion object {
        fun of(filesDir: File) = InventoryMemory(File(filesDir, "sync/inventories"))
    }
}
