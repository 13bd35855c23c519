/*
 * Robolectric UI tests of the map viewer, reached through the Maps tab's Viewer chip under a
 * profile whose AOR is EUCOM. They cover three things: a waypoint made by long press, then edited,
 * moved and deleted; a pin, route and area drawn on a new annotation layer; and the coordinate
 * bar's format cycling and copy. Taps are placed at pixel offsets from the map's centre. Database
 * effects are polled through eventually, because the screens write in the background. Markers are
 * counted in the waypoint GeoJSON source of the live MapLibre style.
 */
package com.quamevio.bastion.maps

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.maps.model.CoordinateFormat
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

// The default small screen: on a tall one (w411dp-h891dp), a dialog over a sheet keeps the
// Robolectric window relaying out forever.
@RunWith(RobolectricTestRunner::class)
class MapViewerTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Passed to startOnMaps, which saves it and makes it active before the app starts.
     */
    private val profile = OperationalProfile(id = "p1", name = "North", aor = AOR.EUCOM)
    /**
     * Opened the way the app opens its database at start, so the tests read what the screens
     * write.
     */
    private val db = startedDb()
    /**
     * Set by hostViewer; map() and the taps need it, so every test calls hostViewer first.
     */
    private lateinit var scenario: ActivityScenario<*>

    /**
     * Set before the app starts, so the layers sheet opens on its Maps tab; the annotation test
     * moves from there to the Annotations tab.
     */
    init { LayerSheetMemory.lastTab = LayerSheetTab.MAPS }

    /** The viewer, from the start: the dock's Maps, then the "Viewer" chip. */
    private fun hostViewer() {
        scenario = compose.startOnMaps(profile)
        compose.openViewer()
    }

    private fun map(): MapLibreMap = compose.map(scenario)

    /** Taps the map at [at] (view pixels), or at [from] pixels off the centre. */
    private fun tapMap(at: Offset? = null, long: Boolean = false, from: Offset = Offset.Zero) {
        // The point is either the absolute at or the centre shifted by from. For example, from =
        // (0, -80) taps 80 px above the centre.
        compose.onNodeWithTag("map_view").performTouchInput {
            val p = at ?: (center + from)
            if (long) longClick(p) else click(p)
        }
        // Lets the tap's handlers and recomposition settle before the next lookup or assertion.
        compose.waitForIdle()
    }

    private fun <T> eventually(read: suspend () -> T, done: (T) -> Boolean) = compose.eventually(read, done)

    /** Waits until the map shows [n] waypoint markers. */
    private fun awaitMarkers(n: Int) = compose.waitUntil(15_000) {
        // A missing style or source counts as not yet, so the wait keeps polling for up to 15 s.
        map().style?.getSourceAs<GeoJsonSource>(WaypointLayer.SOURCE_ID)?.querySourceFeatures(null)?.size == n
    }

    /**
     * Projects a latitude and longitude to view pixels, for tapping a marker that no longer sits
     * at the centre.
     */
    private fun screenOf(lat: Double, lng: Double) = map().projection.toScreenLocation(LatLng(lat, lng)).let { Offset(it.x, it.y) }

    @Test
    fun waypointIsMadeByLongPressEditedMovedAndDeleted() {
        hostViewer()
        // A long press at the centre opens the new-waypoint sheet for that point.
        tapMap(long = true)
        compose.onNodeWithText("NEW WAYPOINT").assertExists()
        compose.onNodeWithText("Title").performTextInput("Rally")
        compose.onNodeWithText("Create").performClick()
        // single() also checks that exactly one waypoint was made.
        val made = eventually({ db.waypointDao().getAllOnce() }) { it.isNotEmpty() }.single()
        assertEquals("Rally", made.title)
        // The stored MGRS must equal the converter's result for the stored latitude and longitude.
        assertEquals(CoordinateConverter.toMgrs(made.lat, made.lng), made.mgrs)

        awaitMarkers(1)
        // The new marker lies at the centre, where the long press was, so a plain tap there opens
        // its edit sheet.
        tapMap()
        compose.onNodeWithText("Rally").performTextReplacement("Rally 2")
        compose.onNodeWithText("Save Changes").performClick()
        eventually({ db.waypointDao().getById(made.id)!!.title }) { it == "Rally 2" }

        tapMap()
        // The test screen is small: the sheet's lower buttons lie below its edge, so they are
        // pressed through their click action.
        compose.onNodeWithText("Move").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Enter coordinates").performClick()
        compose.onNodeWithText("Coordinates").performTextReplacement("-20.5, -40.25")
        compose.onNodeWithText("Save").performClick()
        // Polls until the latitude differs from the original one, meaning the move was saved.
        val moved = eventually({ db.waypointDao().getById(made.id)!! }) { it.lat != made.lat }
        assertEquals(-20.5, moved.lat, 1e-9)
        assertEquals(CoordinateConverter.toMgrs(-20.5, -40.25), moved.mgrs)

        // The waypoint now lies at -20.5, -40.25, away from the centre, so the tap goes to its
        // projected screen point.
        tapMap(screenOf(moved.lat, moved.lng))
        compose.onNodeWithText("Delete").performSemanticsAction(SemanticsActions.OnClick)
        eventually({ db.waypointDao().getAllOnce() }) { it.isEmpty() }
    }

    @Test
    fun pinRouteAndAreaAreDrawnOnANewLayer() {
        hostViewer()
        compose.onNodeWithContentDescription("Layers").performClick()
        compose.onNodeWithText("Annotations (0)").performClick()
        compose.onNodeWithText("Add layer").performClick()
        compose.onNodeWithText("Layer name").performTextReplacement("Patrol")
        compose.onNodeWithText("Create & draw").performClick()
        // The layer is made in the background; the drawing toolbar shows once it is being edited.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Done").fetchSemanticsNodes().isNotEmpty() }

        // Taps stay in the upper part: the toolbar covers the map's lower half on the small test screen.
        tapMap(from = Offset(0f, -80f))
        compose.onNodeWithText("Route").performClick()
        // Three route taps; the label counts them, then Undo drops the last one, leaving the 2
        // points checked at the end.
        listOf(Offset(-60f, -60f), Offset(0f, -100f), Offset(60f, -70f)).forEach { tapMap(from = it) }
        compose.onNodeWithText("Tap to add route points · 3").assertExists()
        compose.onNodeWithText("Undo").performClick()
        compose.onNodeWithText("Finish").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Area").performClick()
        // Three area taps, yet the stored polygon holds 4 points, as asserted below.
        listOf(Offset(-60f, -60f), Offset(60f, -60f), Offset(0f, -110f)).forEach { tapMap(from = it) }
        compose.onNodeWithText("Finish").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()

        val layer = runBlocking { db.annotationLayerDao().getAllOnce() }.single()
        assertEquals("Patrol", layer.name)
        // The size check of 3 comes first, because associateBy would silently drop a shape whose
        // type repeats.
        val shapes = eventually({ db.annotationDao().getForLayer(layer.id) }) { it.size == 3 }.associateBy { it.type }
        assertEquals(setOf("PIN", "ROUTE", "POLYGON"), shapes.keys)
        assertEquals(2, AnnotationOverlay.allLatLng(shapes.getValue("ROUTE").geometryJson).size)
        assertEquals(4, AnnotationOverlay.allLatLng(shapes.getValue("POLYGON").geometryJson).size)
        // After Done the drawing toolbar is gone.
        compose.onNodeWithText("Done").assertDoesNotExist()
    }

    @Test
    fun coordinateBarCyclesFormatsAndCopies() {
        hostViewer()
        // The bar starts in DD; one tap moves it to DMS.
        compose.onNodeWithText("DD").assertExists()
        compose.onNodeWithTag("coordinate_bar").performClick()
        compose.onNodeWithText("DMS").assertExists()
        // A long press copies the camera centre to the system clipboard in the current format,
        // here DMS.
        compose.onNodeWithTag("coordinate_bar").performTouchInput { longClick() }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val centre = map().cameraPosition.target!!
        assertEquals(CoordinateConverter.format(centre.latitude, centre.longitude, CoordinateFormat.DMS), clip.getItemAt(0).text)
    }
}
