package com.quamevio.bastion.maps

import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads Cursor-on-Target event XML (`<event uid type …><point lat lon …/><detail>…</detail></event>`)
 * into the shared [KmlParser.KmlDocument] tree: one POINT placemark per event, named by the
 * contact callsign (else the event uid), with the remarks as description.
 */
object CotParser {

    fun parse(input: InputStream): KmlParser.KmlDocument {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            // Never load external entities or DTDs referenced by an untrusted file.
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        val doc = factory.newDocumentBuilder().parse(input)
        val events = doc.getElementsByTagName("event")
        val placemarks = (0 until events.length).mapNotNull { i ->
            val event = events.item(i) as? Element ?: return@mapNotNull null
            val point = event.getElementsByTagName("point").item(0) as? Element ?: return@mapNotNull null
            val lat = point.getAttribute("lat").toDoubleOrNull() ?: return@mapNotNull null
            val lng = point.getAttribute("lon").toDoubleOrNull() ?: return@mapNotNull null
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return@mapNotNull null
            val callsign = (event.getElementsByTagName("contact").item(0) as? Element)
                ?.getAttribute("callsign")?.takeIf { it.isNotBlank() }
            val remarks = event.getElementsByTagName("remarks").item(0)?.textContent?.trim()
                ?.takeIf { it.isNotEmpty() }
            KmlParser.Placemark(
                name = callsign ?: event.getAttribute("uid").takeIf { it.isNotBlank() },
                description = remarks,
                type = KmlParser.GeometryType.POINT,
                coordinates = listOf(KmlParser.Coord(lng, lat, point.getAttribute("hae").toDoubleOrNull() ?: 0.0)),
            )
        }
        return KmlParser.KmlDocument(name = placemarks.singleOrNull()?.name, placemarks = placemarks)
    }
}
