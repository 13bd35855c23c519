package com.quamevio.bastion.maps

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.quamevio.bastion.maps.model.MapFormat

/**
 * Classifies an inbound share / open-with intent by file type:
 *
 *   - Field Map formats (KML / KMZ / GeoJSON).
 *   - CoT XML — every .cot and .xml extension maps to COT.
 *
 * A known MIME type is checked first; otherwise the extension of the display
 * name (or the URI's last path segment) decides.
 */
object InboundShare {

    private val MIME_TO_FORMAT = mapOf(
        "application/vnd.google-earth.kml+xml" to MapFormat.KML,
        "application/vnd.google-earth.kmz" to MapFormat.KMZ,
        "application/geo+json" to MapFormat.GEOJSON,
    )

    private val EXT_TO_FORMAT = mapOf(
        "kml" to MapFormat.KML,
        "kmz" to MapFormat.KMZ,
        "geojson" to MapFormat.GEOJSON,
        "json" to MapFormat.GEOJSON,
        "cot" to MapFormat.COT,
        "xml" to MapFormat.COT,
    )

    /** The detected [MapFormat], or null when the share isn't a map/CoT file. */
    fun detect(resolver: ContentResolver, uri: Uri, mimeType: String?): MapFormat? {
        // A recognised MIME type returns at once; any other type, such as a generic one, falls
        // through to the extension check.
        mimeType?.lowercase()?.let { MIME_TO_FORMAT[it]?.let { f -> return f } }
        // The provider's display name is preferred, and the URI's last path segment is used only
        // when no name comes back.
        val name = displayName(resolver, uri) ?: uri.lastPathSegment ?: return null
        // A name with no dot gives an empty extension, which maps to null. Case is ignored, so
        // "a.KML" is KML.
        return EXT_TO_FORMAT[name.substringAfterLast('.', "").lowercase()]
    }

    private fun displayName(resolver: ContentResolver, uri: Uri): String? = try {
        // A null cursor, an empty cursor or a missing column all give null.
        resolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (col >= 0) c.getString(col) else null
            } else null
        }
    } catch (_: Exception) {
        // Query failures are swallowed so detection can still fall back to the path segment.
        null
    }
}
