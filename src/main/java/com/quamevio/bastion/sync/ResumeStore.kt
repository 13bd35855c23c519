/*
 * Keeps ResumeState records by key, as one JSON file per key under dir, or in a map when dir is
 * null. Every operation is synchronized on the instance.
 */
package com.quamevio.bastion.sync

import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import org.json.JSONObject

/**
 * File-backed resume store; passing a null dir keeps records in memory only.
 */
class ResumeStore(private val dir: File?) {
    private val memory = HashMap<String, ResumeState>()

    /** Filename is a hash of the key. */
    private fun fileOf(key: String): File? =
        dir?.let { File(it, "${sha(key)}.json") }

    @Synchronized fun load(key: String): ResumeState? {
        val file = fileOf(key) ?: return memory[key]
        if (!file.isFile) return null
        // The stored key is compared because file names use only a truncated hash. A mismatch or
        // an unreadable file reads as no record.
        return runCatching { ResumeState.fromJson(JSONObject(file.readText())) }
            .getOrNull()?.takeIf { it.key == key }
    }

    @Synchronized
    @Throws(FileNotFoundException::class)
    fun save(state: ResumeState) {
        val file = fileOf(state.key) ?: run { memory[state.key] = state; return }
        file.parentFile?.mkdirs()
        val tmp = File("${file.path}.tmp")
        tmp.writeText(state.toJson().toString())
        // The record is written to a .tmp file and then renamed over the target. If that rename
        // fails, the old file is deleted and the rename is retried.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    @Synchronized fun clear(key: String) {
        val file = fileOf(key) ?: run { memory.remove(key); return }
        file.delete()
    }

    companion object {
        fun sha(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .take(16).joinToString("") { "%02x".format(it) }
    }
}
