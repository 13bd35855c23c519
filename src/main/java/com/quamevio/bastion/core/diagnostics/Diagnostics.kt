package com.quamevio.bastion.core.diagnostics

import android.content.Context
import java.io.File
import java.time.Instant

/**
 * The on-device sync log: one line per event, `<UTC time> <tag> <text>`, in a file under the app's
 * private files. It holds times, sizes and server answers, never file contents or passwords.
 * Before [init] events are dropped. Past [MAX_BYTES] the older half is cut away.
 */
object Diagnostics {

    private const val FILE_NAME = "sync-diagnostics.log"
    private const val MAX_BYTES = 512 * 1024L

    @Volatile
    private var file: File? = null
    private val lock = Any()

    fun init(context: Context) {
        file = File(context.applicationContext.filesDir, FILE_NAME)
    }

    fun event(tag: String, text: String) {
        val f = file ?: return
        val line = "${Instant.now()} $tag $text\n"
        synchronized(lock) {
            runCatching {
                f.appendText(line, Charsets.UTF_8)
                if (f.length() > MAX_BYTES) {
                    val all = f.readText(Charsets.UTF_8)
                    // Keep the newer half, starting at a line boundary.
                    val cut = all.indexOf('\n', all.length / 2).let { if (it < 0) all.length else it + 1 }
                    f.writeText(all.substring(cut), Charsets.UTF_8)
                }
            }
        }
    }

    fun sizeBytes(): Long = synchronized(lock) { file?.takeIf { it.exists() }?.length() ?: 0L }

    fun readAll(): String = synchronized(lock) {
        file?.takeIf { it.exists() }?.let { runCatching { it.readText(Charsets.UTF_8) }.getOrNull() } ?: ""
    }

    fun clear() {
        synchronized(lock) { file?.delete() }
    }
}
