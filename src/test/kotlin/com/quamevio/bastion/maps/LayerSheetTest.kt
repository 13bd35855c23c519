package com.quamevio.bastion.maps

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.MapPackageEntity
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LayerSheetTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val profile = OperationalProfile(id = "p1", name = "North")
    private val db = startedDb()
    private lateinit var scenario: ActivityScenario<*>
    private lateinit var valley: MapPackageEntity
    private lateinit var patrol: MapPackageEntity

    @Before
    fun setUp() {
        // The sheet remembers its tab for the process; each test starts where a fresh start would.
        LayerSheetMemory.lastTab = LayerSheetTab.MAPS
        val dir = File(app.cacheDir, "picked").apply { mkdirs() }
        val repo = MapPackageRepository.create(app, db.mapPackageDao())
        fun import(f: File) = runBlocking { (repo.importFrom(Uri.fromFile(f), profile) as MapImportResult.Success).pkg }
        // The world base map the app would install from its assets.
        val world = import(makeMbtiles(File(dir, "world.mbtiles"), "-180,-85,180,85", mapOf("minzoom" to "0")))
        runBlocking { db.mapPackageDao().delete(world.id); db.mapPackageDao().upsert(world.copy(id = "base-world")) }
        valley = import(makeMbtiles(File(dir, "valley.mbtiles")))
        patrol = import(File(dir, "patrol.kml").apply { writeText(KML) })
        scenario = compose.startOnMaps(profile)
        compose.openViewer()
        openLayers()
        compose.waitForText("valley")
    }

    private fun state(id: String) = LayerStateStore(prefs).load()[id]

    private fun rowPart(matcher: SemanticsMatcher, name: String): SemanticsNodeInteraction =
        compose.onNode(matcher and hasAnySibling(hasText(name)))

    /** Opens the layer sheet from the viewer's Layers button. */
    private fun openLayers() {
        compose.onNodeWithContentDescription("Layers").performClick()
    }

    private fun more(name: String) = rowPart(hasContentDescription("More"), name)

    /** Rows low in the sheet lie below the small test screen's edge, so their controls are pressed through their actions. */
    private fun toggle(name: String) = rowPart(isToggleable(), name).performSemanticsAction(SemanticsActions.OnClick)

    private fun menu(name: String, item: String) {
        more(name).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(item).performClick()
    }

    private fun map(): MapLibreMap = compose.map(scenario)

    @Test
    fun toggleOpacityAndDetailLock() {
        compose.waitForText("Map layers (3)")
        toggle("valley")
        assertFalse(state(valley.id)!!.visible)
        toggle("valley")
        rowPart(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress), "valley")
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        assertEquals(0.4f, state(valley.id)!!.opacity, 0.01f)

        // Hold valley's row and drag it above patrol.
        compose.onNodeWithContentDescription("Drag handle").performTouchInput { swipeUp(centerY, 0f) }
        val list = compose.onNode(hasScrollToIndexAction())
        val top = list.fetchSemanticsNode().boundsInRoot.top
        val from = compose.onNodeWithText("valley").fetchSemanticsNode().boundsInRoot.center.y - top
        val to = compose.onNode(isToggleable() and hasAnySibling(hasText("patrol"))).fetchSemanticsNode().boundsInRoot.top - top
        list.performTouchInput {
            down(Offset(centerX, from))
            moveBy(Offset.Zero, delayMillis = 1_000)
            repeat(20) { moveBy(Offset(0f, (to - from) / 20)) }
            up()
        }
        assertTrue(state(valley.id)!!.order > state(patrol.id)!!.order)

        // The camera is at zoom 1; the lock is clamped to the pack's lowest zoom.
        menu("valley", "Lock detail at z3")
        assertEquals(3, state(valley.id)!!.lockZoom)
        compose.onNodeWithText("Clear").performClick()
        assertNull(state(valley.id)!!.lockZoom)
    }

    @Test
    fun baseGoToAndDelete() {
        menu("valley", "Use as base map")
        compose.onNodeWithText("Use as base").performClick()
        assertEquals(valley.id, prefs.getString("map_base_pkg_id", null))
        assertFalse(state("base-world")!!.visible)
        menu("world", "Restore as base map")
        compose.onNodeWithText("Restore").performClick()
        assertNull(prefs.getString("map_base_pkg_id", null))

        menu("valley", "Go to area")
        // The area is read from the database first, then the camera moves.
        compose.waitUntil(5_000) { Math.abs(map().cameraPosition.target!!.latitude - 47.5) < 0.5 }
        val target = map().cameraPosition.target!!
        assertEquals(7.5, target.longitude, 0.01)

        openLayers()
        menu("patrol", "Delete")
        compose.onNodeWithText("Delete").performClick()
        compose.eventually({ db.mapPackageDao().getById(patrol.id) }) { it == null }
        assertFalse(File(patrol.filePath).exists())
    }

    @Test
    fun anOverlayIsConvertedOnceAndRecallIsRefusedWithoutALicence() {
        menu("patrol", "Convert to drawing layer")
        compose.onNodeWithText("Convert").performClick()
        compose.eventually({ db.annotationDao().getAllOnce() }) { it.size == 3 }
        val layer = runBlocking { db.annotationLayerDao().getAllOnce() }.single()
        assertEquals("patrol", layer.name)
        compose.eventually({ state(patrol.id) }) { it?.visible == false }

        openLayers()
        compose.onNodeWithText("Map layers (3)").performClick()
        menu("patrol", "Convert to drawing layer")
        compose.onNodeWithText("Convert").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Already converted", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, runBlocking { db.annotationLayerDao().getAllOnce() }.size)

        openLayers()
        compose.onNodeWithText("Map layers (3)").performClick()
        more("valley").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Go to area").assertExists()
        compose.onNodeWithText("Recall from unit").assertDoesNotExist()
    }
}
