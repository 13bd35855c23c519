package com.quamevio.bastion.maps

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.openDock
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

internal val app: android.app.Application get() = ApplicationProvider.getApplicationContext()
internal val prefs get() = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

/** The database the start opened. */
internal fun startedDb(): BastionDatabase = openAtStart(app)

/** Starts the app past the tour with [profile] active (when given) and opens the Maps tab from the dock. */
internal fun ComposeTestRule.startOnMaps(profile: OperationalProfile? = null): ActivityScenario<MainActivity> {
    skipTour()
    profile?.let { ProfileRepository(prefs).run { save(it); setActive(it.id) } }
    val scenario = startApp()
    openDock("Maps")
    return scenario
}

/** The system Back. */
internal fun ComposeTestRule.back(scenario: ActivityScenario<MainActivity>) {
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** The Maps tab's "Viewer" chip. */
internal fun ComposeTestRule.openViewer() {
    onNodeWithText("Viewer").performClick()
    waitForIdle()
}

internal fun ActivityScenario<*>.activity(): Activity {
    var a: Activity? = null
    onActivity { a = it as Activity }
    return a!!
}

/** The viewer's map (the stand-in view keeps camera and style). */
internal fun ComposeTestRule.map(scenario: ActivityScenario<*>): MapLibreMap {
    fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var map: MapLibreMap? = null
    find(scenario.activity().window.decorView)!!.getMapAsync { map = it }
    waitForIdle()
    return map!!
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

/** An ATAK/osmdroid tile cache: two zoom-1 tiles keyed the osmdroid way. */
internal fun makeOsmdroid(file: File): File {
    file.delete()
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("CREATE TABLE tiles (key INTEGER PRIMARY KEY, provider TEXT, tile BLOB)")
        listOf(4L, 5L).forEach { db.execSQL("INSERT INTO tiles VALUES (?, 'Survey', ?)", arrayOf(it, png256())) }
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
