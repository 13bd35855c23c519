/*
 * Unit tests for the overlay parsers: KML, KMZ, GeoJSON and CoT. All of them yield one document
 * shape of named placemarks with KmlParser coordinates and geometry types. The KML sample mixes a
 * style, a point with altitude, a styled line, a polygon and a line of a single point. This shows
 * which placemarks are kept and how a style's colour reaches a placemark.
 */
package com.quamevio.bastion.maps

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayParsersTest {

    /**
     * The Bad line has one coordinate and is expected to be dropped, leaving three placemarks.
     */
    private val kml = """<?xml version="1.0" encoding="UTF-8"?>
        <kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>Patrol</name>
        <Style id="red"><LineStyle><color>7f0000ff</color></LineStyle></Style>
        <Placemark><name>OP</name><Point><coordinates>7.7469,49.4424,240</coordinates></Point></Placemark>
        <Placemark><name>Route</name><styleUrl>#red</styleUrl><LineString><coordinates>7.1,49.1 7.2,49.2</coordinates></LineString></Placemark>
        <Placemark><name>Area</name><Polygon><outerBoundaryIs><LinearRing><coordinates>7,49 8,49 8,50 7,49</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>
        <Placemark><name>Bad</name><LineString><coordinates>7,49</coordinates></LineString></Placemark>
        </Document></kml>"""

    @Test
    fun kmlAndKmz() {
        val doc = KmlParser.parse(kml)
        assertEquals("Patrol", doc.name)
        assertEquals(listOf("OP", "Route", "Area"), doc.placemarks.map { it.name })
        // Coord is longitude first, as KML writes it, then latitude and altitude:
        // "7.7469,49.4424,240" becomes Coord(7.7469, 49.4424, 240.0).
        assertEquals(KmlParser.Coord(7.7469, 49.4424, 240.0), doc.placemarks[0].coordinates.single())
        // KML writes colour as alpha, blue, green, red, so 7f0000ff becomes ARGB 0x7FFF0000; the
        // Route gets it through its #red styleUrl.
        assertEquals(0x7FFF0000, doc.placemarks[1].colorArgb)
        assertEquals(KmlParser.GeometryType.POLYGON, doc.placemarks[2].type)

        val zip = ByteArrayOutputStream()
        // Another KML comes first in the archive, so the result only equals doc if parseKmz picks
        // doc.kml rather than the first entry.
        ZipOutputStream(zip).use { z ->
            z.putNextEntry(ZipEntry("files/other.kml")); z.write("<kml><Document><name>Other</name></Document></kml>".toByteArray())
            z.putNextEntry(ZipEntry("doc.kml")); z.write(kml.toByteArray())
        }
        assertEquals(doc, KmlParser.parseKmz(zip.toByteArray().inputStream()))
    }

    @Test
    fun geoJson() {
        val doc = GeoJsonParser.parse(
            """{"type":"FeatureCollection","features":[
              {"type":"Feature","properties":{"title":"Well"},"geometry":{"type":"Point","coordinates":[12.5,41.9]}},
              {"type":"Feature","properties":{"name":"Track"},"geometry":{"type":"MultiLineString","coordinates":[[[1,2],[3,4]],[[5,6]]]}},
              {"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[[[0,0],[1,0],[1,1],[0,0]]]}},
              {"type":"Feature","properties":{"name":"none"},"geometry":null}]}""",
        )
        // Names come from title or name. The feature with empty properties gets null, and the
        // null-geometry feature is dropped, leaving 3 of 4.
        assertEquals(listOf("Well", "Track", null), doc.placemarks.map { it.name })
        assertEquals(KmlParser.Coord(12.5, 41.9), doc.placemarks[0].coordinates.single())
        // A MultiLineString becomes a LINESTRING placemark.
        assertEquals(KmlParser.GeometryType.LINESTRING, doc.placemarks[1].type)
        assertEquals(KmlParser.GeometryType.POLYGON, doc.placemarks[2].type)
    }

    @Test
    fun cotEvent() {
        val doc = CotParser.parse(
            """<event version="2.0" uid="ANDROID-1" type="a-f-G-U-C" how="m-g">
               <point lat="49.4424" lon="7.7469" hae="240" ce="9999999" le="9999999"/>
               <detail><contact callsign="VIPER 1"/><remarks>rally point</remarks></detail></event>""".byteInputStream(),
        )
        val pm = doc.placemarks.single()
        assertEquals("VIPER 1", pm.name)
        assertEquals("rally point", pm.description)
        // Huge ce and le values still leave the point read, with hae as altitude.
        assertEquals(KmlParser.Coord(7.7469, 49.4424, 240.0), pm.coordinates.single())
        // A latitude of 95 is outside -90 to 90, so that event gives no placemark.
        assertEquals(0, CotParser.parse("""<event uid="x"><point lat="95" lon="0"/></event>""".byteInputStream()).placemarks.size)
    }
}
