package com.quamevio.bastion.library

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.quamevio.bastion.database.DocumentEntity
import java.io.File

/**
 * Hands the document's file (or its original source URI) to another app via the
 * OS "Open with…" chooser.
 *
 * NOTE: this shares the document outside Bastion.
 */
internal object OpenWithLauncher {

    /** Launches the chooser; returns false if it could not. */
    fun open(context: Context, doc: DocumentEntity): Boolean {
        val uri = resolveUri(context, doc) ?: return false
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, doc.format.mimeType)
            // Grants the chosen app read access to the content URI; Intent.createChooser carries
            // this grant over.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // startActivity can throw, for example when no app handles the type, so that is reported
        // as false.
        return try {
            context.startActivity(Intent.createChooser(view, "Open with…"))
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Prefer our private stored copy via FileProvider; fall back to the original source URI. */
    private fun resolveUri(context: Context, doc: DocumentEntity): Uri? {
        // A blank path or a missing file skips straight to the source URI.
        val file = doc.filePath.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.exists() }
        if (file != null) {
            val authority = "${context.packageName}.fileprovider"
            try {
                return FileProvider.getUriForFile(context, authority, file)
            } catch (_: IllegalArgumentException) {
                // File is outside the provider's configured paths — copy it into
                // this app's own cache dir and share that copy.
                cacheCopyUri(context, file, authority)?.let { return it }
            }
        }
        // A null or blank source gives null, so open returns false.
        return doc.sourceUri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
    }

    private fun cacheCopyUri(context: Context, src: File, authority: String): Uri? {
        return try {
            val dir = File(context.cacheDir, "openwith").apply { mkdirs() }
            // Named after the source, so a later copy of a file with the same name overwrites this
            // one.
            val dest = File(dir, src.name)
            src.inputStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
            FileProvider.getUriForFile(context, authority, dest)
        } catch (_: Exception) {
            null
        }
    }
}
