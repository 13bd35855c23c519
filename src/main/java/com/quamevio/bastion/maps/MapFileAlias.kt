package com.quamevio.bastion.maps

import android.system.Os
import android.util.Log
import com.quamevio.bastion.database.MapPackageEntity
import java.io.File

/**
 * Feeds the renderer a path that names the version of a package's file rather
 * than the row it came from: a symlink in [DIR] next to the file, named by the
 * package id and the md5 prefix (or the size and modification time when there
 * is no md5). A replaced file therefore gets a new path. Falls back to the real
 * path when the link cannot be made.
 */
internal object MapFileAlias {

    private const val TAG = "MapFileAlias"
    private const val DIR = ".live"

    fun renderPath(pkg: MapPackageEntity): String {
        val real = File(pkg.filePath)
        val dir = real.parentFile ?: return pkg.filePath
        // Example: id "p1" with an md5 starting "0123456789abcdef" gives
        // "p1-0123456789ab.mbtiles". Without an md5 the name is
        // "p1-<length>-<lastModified>.<ext>", and an extension-less file gets "mbtiles".
        val link = File(dir, DIR).resolve(
            "${pkg.id}-${pkg.md5.take(12).ifEmpty { "${real.length()}-${real.lastModified()}" }}" +
                ".${real.extension.ifEmpty { "mbtiles" }}",
        )
        return try {
            // Links for the same id with another name are deleted before the current one is made.
            File(dir, DIR).apply { mkdirs() }.listFiles { f ->
                // Only one version of a package keeps a link.
                f.name.startsWith("${pkg.id}-") && f.name != link.name
            }?.forEach { it.delete() }
            // An existing link of the same name is reused as is.
            if (!link.exists()) Os.symlink(real.absolutePath, link.absolutePath)
            link.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "No versioned link for ${real.name}; using the real path (${e.message})")
            pkg.filePath
        }
    }

    /**
     * Removes every link for this id, including the current one.
     */
    fun forget(pkg: MapPackageEntity) {
        File(pkg.filePath).parentFile?.let { dir ->
            File(dir, DIR).listFiles { f -> f.name.startsWith("${pkg.id}-") }
                ?.forEach { it.delete() }
        }
    }
}
