/*
 * Guesses the format of a shared or opened URI. A recognised MIME type wins; otherwise the
 * provider's display name, or else the URI's last path segment, is matched by filename.
 */
package com.quamevio.bastion.library

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.quamevio.bastion.library.model.DocumentFormat

/** Detects what kind of shared/"Open with" book a URI is, by MIME type then filename. */
internal object BookInboundShare {

    fun detect(resolver: ContentResolver, uri: Uri, mimeType: String?): DocumentFormat? {
        DocumentFormat.fromMimeType(mimeType)?.let { return it }
        // With no usable name at all, the format is unknown.
        val name = displayName(resolver, uri) ?: uri.lastPathSegment ?: return null
        return DocumentFormat.fromFileName(name)
    }

    private fun displayName(resolver: ContentResolver, uri: Uri): String? = try {
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (col >= 0) cursor.getString(col) else null
            } else null
        }
    } catch (_: Exception) {
        // Any query failure yields null, so detect falls back to the last path segment.
        null
    }
}
