/*
 * Builds KML documents from a single coordinate, one stored annotation, or a list of annotations,
 * writes the result to a cache file, and offers that file to other apps through the system share
 * chooser. Each public entry point turns its input into placemark strings, wraps them with
 * kmlDocument and passes the text to share. Geometry comes from geometryKml, styling from
 * kmlColor, and text from description and xmlEscape. share writes the file, gets a FileProvider
 * URI and starts the chooser. It reports the outcome as an AtakLaunchResult that also names the
 * first installed candidate package. A later share whose sanitized name matches an earlier one
 * overwrites that file.
 */
package com.quamevio.bastion.maps

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.ui.theme.CategorySwatch
import java.io.File
import org.json.JSONObject
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Hands a point / annotation / layer to a TAK client (or any other app) as a
 * KML document, written to the cache and shared via `ACTION_SEND` +
 * `FileProvider` through the system chooser.
 */
object AtakLauncher {

    /**
     * detected checks these in list order, so the first installed package wins.
     */
    private val CANDIDATE_PACKAGES = listOf(
        "com.atakmap.app.civ",
        "com.atakmap.app.mil",
        "com.atakmap.app.gov",
        "com.atakmap.app",
    )

    /** Outcome of a hand-off attempt. */
    data class AtakLaunchResult(
        val detectedPackage: String?,
        val dispatch: String,      // e.g. "share", "share-failed:…", "geometry-failed"
        val extrasDump: String,    // human-readable summary of what we handed off
        val ok: Boolean,
    )

    /** Hand a single labeled point to TAK as a one-placemark KML. */
    fun launch(context: Context, lat: Double, lng: Double, label: String, notes: String = ""): AtakLaunchResult {
        // Only the placemark name falls back for a blank label; the dump still records the raw
        // label.
        val name = label.ifBlank { "BASTION point" }
        // KML puts longitude before latitude, and the altitude is fixed at 0.
        val geom = "<Point><coordinates>$lng,$lat,0</coordinates></Point>"
        return share(context, name, kmlDocument(name, listOf(placemark(name, description(notes, null), null, geom))), "lat=$lat lon=$lng label=\"$label\"")
    }

    /** Hand one object (point / line / polygon …) to TAK as a one-placemark KML. */
    fun launchAnnotation(context: Context, annotation: AnnotationEntity, layerName: String? = null): AtakLaunchResult {
        val name = annotationName(annotation)
        // When the geometry cannot be converted, nothing is written and the chooser is not shown.
        val geom = geometryKml(annotation.geometryJson)
            ?: return AtakLaunchResult(detected(context), "geometry-failed", "type=${annotation.type}", false)
        return share(
            context,
            name,
            kmlDocument(layerName ?: name, listOf(placemark(name, description(annotation.notes, layerName), annotation.colorToken, geom))),
            "annotation type=${annotation.type} name=\"$name\"",
        )
    }

    /** Hand a whole layer to TAK as one multi-placemark KML. */
    fun launchLayer(context: Context, layerName: String, items: List<AnnotationEntity>): AtakLaunchResult {
        // Annotations whose geometry fails to convert are dropped without notice, so the reported
        // object count can be lower than items.size.
        val placemarks = items.mapNotNull { a ->
            geometryKml(a.geometryJson)?.let { placemark(annotationName(a), description(a.notes, layerName), a.colorToken, it) }
        }
        // This also covers an empty items list, and no file is written in that case.
        if (placemarks.isEmpty()) {
            return AtakLaunchResult(detected(context), "empty-layer", "layer=\"$layerName\"", false)
        }
        return share(context, layerName, kmlDocument(layerName, placemarks), "layer=\"$layerName\" objects=${placemarks.size}")
    }

    // ── plumbing ──────────────────────────────────────────────────────────

    private fun share(context: Context, fileBaseName: String, kml: String, baseDump: String): AtakLaunchResult {
        val found = detected(context)
        val uri = try {
            // The result of mkdirs is ignored; a missing directory surfaces when writeText throws,
            // and the catch below handles it.
            val dir = File(context.cacheDir, "atak_share").apply { mkdirs() }
            // Each run of other characters becomes "_", edge underscores are trimmed, and the name
            // is capped at 48 characters. For example, "Ridge #2 / north" becomes "Ridge_2_north",
            // and a name with no usable characters becomes "bastion".
            val safe = fileBaseName.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(48).ifBlank { "bastion" }
            val file = File(dir, "bastion_$safe.kml")
            file.writeText(kml, Charsets.UTF_8)
            // The authority must match a FileProvider declared with this suffix; otherwise
            // getUriForFile throws and the result is kml-write-failed.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            return AtakLaunchResult(found, "kml-write-failed:${e.message}", baseDump, false)
        }
        val dump = "$baseDump uri=$uri"
        return try {
            // The receiver gets read access to the shared file through the URI grant and ClipData.
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/vnd.google-earth.kml+xml"
                putExtra(Intent.EXTRA_STREAM, uri)
                clipData = ClipData.newRawUri("kml", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            val chooser = Intent.createChooser(send, "Send to…").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            // ok only means the chooser was started, not that the user picked a receiver.
            AtakLaunchResult(found, "share", dump, true)
        } catch (e: Exception) {
            AtakLaunchResult(found, "share-failed:${e.message}", dump, false)
        }
    }

    /** First installed TAK package, or `null` if none. */
    private fun detected(context: Context): String? {
        for (pkg in CANDIDATE_PACKAGES) {
            try {
                context.packageManager.getPackageInfo(pkg, 0)
                return pkg
            } catch (_: PackageManager.NameNotFoundException) { /* not installed */ }
        }
        return null
    }

    private fun kmlDocument(docName: String, placemarks: List<String>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n  <Document>\n")
        append("    <name>${xmlEscape(docName)}</name>\n")
        append(placemarks.joinToString("\n"))
        append("\n  </Document>\n</kml>")
    }

    private fun placemark(name: String, description: String, colorToken: String?, geometryKml: String): String {
        // The icon and the line use the full-opacity swatch colour, and the fill uses the same
        // colour at alpha 0x66.
        val line = kmlColor(colorToken, 0xFF)
        val fill = kmlColor(colorToken, 0x66)
        return buildString {
            append("    <Placemark>\n")
            append("      <name>${xmlEscape(name)}</name>\n")
            append("      <description>${xmlEscape(description)}</description>\n")
            append("      <Style>\n")
            append("        <IconStyle><color>$line</color></IconStyle>\n")
            append("        <LineStyle><color>$line</color><width>3</width></LineStyle>\n")
            append("        <PolyStyle><color>$fill</color></PolyStyle>\n")
            append("      </Style>\n")
            append("      $geometryKml\n")
            append("    </Placemark>")
        }
    }

    /**
     * A parse error or an unsupported type ends up as null through runCatching, and callers treat
     * null as unconvertible.
     */
    private fun geometryKml(geometryJson: String): String? = runCatching {
        when (JSONObject(geometryJson).optString("type")) {
            "Point" -> {
                val c = Point.fromJson(geometryJson)
                "<Point><coordinates>${c.longitude()},${c.latitude()},0</coordinates></Point>"
            }
            "LineString" -> {
                val pts = LineString.fromJson(geometryJson).coordinates()
                "<LineString><coordinates>${coordString(pts)}</coordinates></LineString>"
            }
            "Polygon" -> {
                // Only the outer ring is written, so holes are dropped; a polygon with no rings
                // gives empty coordinates.
                val ring = Polygon.fromJson(geometryJson).coordinates().firstOrNull().orEmpty()
                "<Polygon><outerBoundaryIs><LinearRing><coordinates>${coordString(ring)}</coordinates></LinearRing></outerBoundaryIs></Polygon>"
            }
            "MultiLineString" -> {
                // Each part becomes its own LineString inside a single MultiGeometry.
                val parts = MultiLineString.fromJson(geometryJson).coordinates()
                "<MultiGeometry>" + parts.joinToString("") { "<LineString><coordinates>${coordString(it)}</coordinates></LineString>" } + "</MultiGeometry>"
            }
            else -> null
        }
    }.getOrNull()

    private fun coordString(pts: List<Point>): String =
        pts.joinToString(" ") { "${it.longitude()},${it.latitude()},0" }

    /** KML colors are `aabbggrr` (alpha, blue, green, red). */
    private fun kmlColor(colorToken: String?, alpha: Int): String {
        // An unknown or null token gives -1, which is opaque white in every channel.
        val argb = CategorySwatch.fromToken(colorToken)?.color?.toArgb() ?: -1
        // The bytes are reordered from ARGB to alpha, blue, green, red. For example, 0xFF3366CC
        // with alpha 0xFF becomes "ffcc6633".
        return "%02x%02x%02x%02x".format(alpha and 0xff, argb and 0xff, (argb shr 8) and 0xff, (argb shr 16) and 0xff)
    }

    private fun annotationName(ann: AnnotationEntity): String =
        ann.notes.ifBlank { ann.type.lowercase().replaceFirstChar { it.uppercase() } }

    private fun description(notes: String, layerName: String?): String {
        val footer = if (layerName.isNullOrBlank()) "Shared from BASTION" else "Shared from BASTION · layer \"$layerName\""
        // The notes come first, then a blank line, then the footer.
        return if (notes.isBlank()) footer else "$notes\n\n$footer"
    }

    private fun xmlEscape(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
}
