package com.quamevio.bastion.maps

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking

/**
 * Robolectric makes a new Application for each test, but androidx keeps the first one in its shared
 * view-model factory; forgetting that factory gives this test's view models this test's application.
 */
internal fun forgetSharedViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** Waits (pumping the main looper) until [read] gives a value [done] accepts, and returns it. */
internal fun <T> ComposeTestRule.eventually(read: suspend () -> T, done: (T) -> Boolean): T {
    repeat(400) {
        waitForIdle()
        val value = runBlocking { read() }
        if (done(value)) return value
        Thread.sleep(50)
    }
    error("The database did not change")
}

/** Waits until a node shows [text] (screens fill in from the database in the background). */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A small MBTiles package: one 256-px PNG tile at zoom 3, metadata with bounds and zooms. */
internal fun makeMbtiles(file: File, bounds: String = "5.0,45.0,10.0,50.0", extra: Map<String, String> = emptyMap()): File {
    file.delete()
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        (mapOf("name" to file.nameWithoutExtension, "format" to "png", "bounds" to bounds, "minzoom" to "3", "maxzoom" to "9") + extra)
            .forEach { (k, v) -> db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v)) }
        db.execSQL("INSERT INTO tiles VALUES (3, 4, 5, ?)", arrayOf(png256()))
    }
    return file
}

/** The first 24 bytes of a PNG stream: signature and an IHDR giving 256 × 256. */
private fun png256() = byteArrayOf(
    0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13, 0x49, 0x48, 0x44, 0x52, 0, 0, 1, 0, 0, 0, 1, 0,
)

internal const val KML = """<kml><Document><name>Patrol</name>
    <Placemark><name>OP</name><Point><coordinates>7.74,49.44</coordinates></Point></Placemark>
    <Placemark><name>Route</name><LineString><coordinates>7.1,49.1 7.2,49.2</coordinates></LineString></Placemark>
    <Placemark><name>Area</name><Polygon><outerBoundaryIs><LinearRing><coordinates>7,49 8,49 8,50 7,49</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>
    </Document></kml>"""

internal const val GEOJSON = """{"type":"FeatureCollection","features":[
    {"type":"Feature","properties":{"name":"Well"},"geometry":{"type":"Point","coordinates":[12.5,41.9]}}]}"""

internal const val COT = """<event version="2.0" uid="ANDROID-1" type="a-f-G-U-C" how="m-g">
    <point lat="49.4424" lon="7.7469" hae="240" ce="10" le="10"/>
    <detail><contact callsign="VIPER 1"/></detail></event>"""

internal fun makeKmz(file: File): File {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { z -> z.putNextEntry(ZipEntry("doc.kml")); z.write(KML.replace("Patrol", "Zipped").toByteArray()) }
    file.writeBytes(bytes.toByteArray())
    return file
}
