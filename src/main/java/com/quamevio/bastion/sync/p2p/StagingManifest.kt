package com.quamevio.bastion.sync.p2p

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * A virtual staging area: maps each served path to a backing source (a file
 * or a content URI), so the bytes are only read when the path is served.
 *
 * A request can also target a directory: [entriesUnder] synthesizes a listing
 * of the entries registered under it, so the staged tree can be enumerated
 * instead of guessing file names.
 */
class StagingManifest {

    /** A redirect source — opened lazily so nothing is read until served. */
    interface Source {
        val size: Long
        val mtime: Long
        fun open(): InputStream
    }

    class FileSource(val file: File) : Source {
        override val size: Long get() = file.length()
        override val mtime: Long get() = file.lastModified()
        override fun open(): InputStream = file.inputStream()
    }

    class UriSource(private val resolver: ContentResolver, val uri: Uri, override val size: Long) : Source {
        override val mtime: Long get() = 0L
        override fun open(): InputStream =
            resolver.openInputStream(uri) ?: throw IOException("linked source could not be opened")
    }

    private val redirects = ConcurrentHashMap<String, Source>()

    fun put(servedPath: String, source: Source) { redirects[normalize(servedPath)] = source }

    fun put(servedPath: String, file: File) { put(servedPath, FileSource(file)) }

    fun get(servedPath: String): Source? = redirects[normalize(servedPath)]

    fun remove(servedPath: String): Source? = redirects.remove(normalize(servedPath))

    fun clear() { redirects.clear() }

    /** One directory-listing entry under a staged directory. */
    data class Listing(val name: String, val size: Long, val mtime: Long, val isDirectory: Boolean)

    /**
     * Synthesize a non-recursive listing of the staged entries directly under
     * [dir]: files yield their size/mtime, and deeper paths collapse to a
     * child-directory entry. Manifest-only — the files are never read here.
     */
    fun entriesUnder(dir: String): List<Listing> {
        val base = normalize(dir)
        val prefix = if (base.isEmpty()) "" else "$base/"
        val out = LinkedHashMap<String, Listing>()
        for ((path, source) in redirects) {
            if (!path.startsWith(prefix)) continue
            val remainder = path.removePrefix(prefix)
            if (remainder.isEmpty()) continue
            val slash = remainder.indexOf('/')
            if (slash < 0) {
                out[remainder] = Listing(remainder, source.size, source.mtime, isDirectory = false)
            } else {
                val child = remainder.substring(0, slash)
                out.putIfAbsent(child, Listing(child, 0L, 0L, isDirectory = true))
            }
        }
        return out.values.toList()
    }

    private fun normalize(path: String): String = path.trim().trim('/')
}
