package com.quamevio.bastion.maps

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * A minimal, dependency-free KML parser that extracts placemarks (name,
 * description, colour, and geometry) from KML and KMZ documents.
 *
 * Supported geometry: Point, LineString, Polygon (outer ring). MultiGeometry
 * children are not unwrapped — their first matching child is consumed.
 *
 * Styles are resolved in two passes: styles are collected by id, then each
 * placemark applies its inline `<Style>` if present, falling back to the
 * `styleUrl` lookup.
 */
object KmlParser {

    enum class GeometryType { POINT, LINESTRING, POLYGON }

    data class Coord(val lng: Double, val lat: Double, val alt: Double = 0.0)

    data class Placemark(
        val name: String?,
        val description: String?,
        val type: GeometryType,
        val coordinates: List<Coord>,
        /** Resolved fill/stroke colour as 0xAARRGGBB, or null if not styled. */
        val colorArgb: Int? = null,
    )

    data class KmlDocument(
        val name: String?,
        val placemarks: List<Placemark>,
    )

    /** Parses a KML document from raw XML text. */
    fun parse(kml: String): KmlDocument =
        parse(java.io.ByteArrayInputStream(kml.toByteArray(Charsets.UTF_8)))

    /** Parses KML from an [input] stream using the DOM parser. */
    fun parse(input: InputStream): KmlDocument {
        /**
         * Tags are matched by their literal name, so elements written with a namespace prefix,
         * such as kml:Placemark, are not found by the lookups below.
         */
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            // Never load external entities or DTDs referenced by an untrusted file.
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        val builder = factory.newDocumentBuilder()
        val doc = builder.parse(input)
        /**
         * Merges adjacent text nodes, so textContent of coordinates or color is read as one
         * string.
         */
        doc.documentElement.normalize()

        // Pass 1: collect <Style id="..."> colors.
        val styles = HashMap<String, Int>()
        /**
         * Searches the whole document, so inline Styles inside placemarks that carry an id are
         * registered too.
         */
        val styleNodes = doc.getElementsByTagName("Style")
        for (i in 0 until styleNodes.length) {
            val style = styleNodes.item(i) as? Element ?: continue
            val id = style.getAttribute("id")
            // Styles with no id or no usable colour are skipped; on a duplicate id the later one
            // wins.
            if (id.isNotEmpty()) styleColor(style)?.let { styles[id] = it }
        }

        val docName = firstChildText(doc.documentElement, "name")
        val placemarks = mutableListOf<Placemark>()

        // Pass 2: placemarks.
        val pmNodes = doc.getElementsByTagName("Placemark")
        for (i in 0 until pmNodes.length) {
            val pm = pmNodes.item(i) as? Element ?: continue
            parsePlacemark(pm, styles)?.let { placemarks.add(it) }
        }
        return KmlDocument(docName, placemarks)
    }

    /**
     * Parses a KMZ archive from [input] (a zip whose `doc.kml` holds the KML),
     * then closes it. Falls back to the first `.kml` entry if `doc.kml` is
     * absent.
     */
    fun parseKmz(input: InputStream): KmlDocument = ZipInputStream(input).use { zip ->
        var docKml: ByteArray? = null
        var firstKml: ByteArray? = null
        // nextEntry positions the stream, and readBytes reads only the current entry.
        var entry = zip.nextEntry
        while (entry != null) {
            if (!entry.isDirectory && entry.name.endsWith(".kml", ignoreCase = true)) {
                val bytes = zip.readBytes()
                // If several entries qualify, the last one wins; firstKml keeps the first .kml in
                // archive order.
                if (entry.name.equals("doc.kml", ignoreCase = true) ||
                    entry.name.endsWith("/doc.kml", ignoreCase = true)
                ) docKml = bytes
                if (firstKml == null) firstKml = bytes
            }
            entry = zip.nextEntry
        }
        // An archive with no .kml entry yields an empty document rather than an error.
        val bytes = docKml ?: firstKml ?: return@use KmlDocument(null, emptyList())
        parse(java.io.ByteArrayInputStream(bytes))
    }

    private fun parsePlacemark(pm: Element, stylesById: Map<String, Int>): Placemark? {
        val name = firstChildText(pm, "name")
        val description = firstChildText(pm, "description")
        val inlineStyle = childElement(pm, "Style")
        val styleRef = firstChildText(pm, "styleUrl")?.removePrefix("#")
        // An inline Style colour takes precedence; styleUrl "#road" looks up id "road".
        val color = (inlineStyle?.let { styleColor(it) }) ?: styleRef?.let { stylesById[it] }

        // Tried in order Point, LineString, Polygon; a type with too few coordinates falls through
        // to the next.
        childElement(pm, "Point")?.let { point ->
            val coords = parseCoordinates(firstChildText(point, "coordinates"))
            // Only the first coordinate is kept for a Point.
            if (coords.isNotEmpty()) return Placemark(name, description, GeometryType.POINT, coords.take(1), color)
        }
        childElement(pm, "LineString")?.let { line ->
            val coords = parseCoordinates(firstChildText(line, "coordinates"))
            if (coords.size >= 2) return Placemark(name, description, GeometryType.LINESTRING, coords, color)
        }
        childElement(pm, "Polygon")?.let { poly ->
            val outer = childElement(poly, "outerBoundaryIs")
            val ring = outer?.let { childElement(it, "LinearRing") }
            val coords = parseCoordinates(ring?.let { firstChildText(it, "coordinates") })
            if (coords.size >= 3) return Placemark(name, description, GeometryType.POLYGON, coords, color)
        }
        // A placemark with no usable geometry is dropped by the caller.
        return null
    }

    /** Parses a KML `<coordinates>` string ("lng,lat[,alt] lng,lat[,alt] ..."). */
    fun parseCoordinates(raw: String?): List<Coord> {
        if (raw.isNullOrBlank()) return emptyList()
        // "-122.08,37.42,5 -122.09,37.43" gives Coord(-122.08, 37.42, 5.0) and Coord(-122.09,
        // 37.43, 0.0).
        return raw.trim().split(Regex("\\s+")).mapNotNull { token ->
            val parts = token.split(",")
            // Tokens with fewer than two parts or a non-numeric lng or lat are skipped; a missing
            // or bad alt becomes 0.0.
            if (parts.size < 2) return@mapNotNull null
            val lng = parts[0].trim().toDoubleOrNull() ?: return@mapNotNull null
            val lat = parts[1].trim().toDoubleOrNull() ?: return@mapNotNull null
            val alt = parts.getOrNull(2)?.trim()?.toDoubleOrNull() ?: 0.0
            Coord(lng, lat, alt)
        }
    }

    /**
     * Reads the first `<color>` found inside a `<Style>`.
     * KML colours are aabbggrr; this converts them to android 0xAARRGGBB.
     */
    private fun styleColor(styleEl: Element): Int? {
        // Takes the first color under the Style in document order, from whichever sub-style comes
        // first.
        val raw = styleEl.getElementsByTagName("color").let { list ->
            if (list.length == 0) return null
            list.item(0).textContent?.trim() ?: return null
        }
        // "7f0000ff" (aa=7f, bb=00, gg=00, rr=ff) becomes 0x7FFF0000; any other length is
        // rejected.
        if (raw.length != 8) return null
        return try {
            val aa = raw.substring(0, 2).toInt(16)
            val bb = raw.substring(2, 4).toInt(16)
            val gg = raw.substring(4, 6).toInt(16)
            val rr = raw.substring(6, 8).toInt(16)
            (aa shl 24) or (rr shl 16) or (gg shl 8) or bb
        } catch (_: NumberFormatException) {
            null
        }
    }

    /** Text of the first direct-or-descendant child with [tag], or null. */
    private fun firstChildText(parent: Element, tag: String): String? =
        childElement(parent, tag)?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * getElementsByTagName returns descendants at any depth in document order, not only direct
     * children.
     */
    private fun childElement(parent: Element, tag: String): Element? {
        val list = parent.getElementsByTagName(tag)
        for (i in 0 until list.length) {
            val n = list.item(i)
            if (n.nodeType == Node.ELEMENT_NODE) return n as Element
        }
        return null
    }
}
