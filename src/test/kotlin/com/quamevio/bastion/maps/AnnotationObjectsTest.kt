package com.quamevio.bastion.maps

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.AnnotationType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AnnotationObjectsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val profile = OperationalProfile(id = "p1", name = "North")
    private val db = startedDb()
    private lateinit var scenario: ActivityScenario<*>

    init { LayerSheetMemory.lastTab = LayerSheetTab.MAPS }

    /** The file a share chooser started by the sheet hands on. */
    private fun sharedFile(dir: String): File {
        var chooser: Intent? = null
        compose.waitUntil(15_000) { shadowOf(scenario.activity()).nextStartedActivity?.also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.quamevio.bastion.fileprovider", uri.authority)
        return File(File(app.cacheDir, dir), uri.lastPathSegment!!)
    }

    @Test
    fun aLayersObjectsAreListedPinnedExportedAndSent() {
        val repo = AnnotationRepository(db.annotationLayerDao(), db.annotationDao())
        val ids = runBlocking {
            val layer = repo.createLayer("Patrol", null)
            listOf(
                repo.addAnnotation(layer, AnnotationType.PIN, """{"type":"Point","coordinates":[7.7,49.4]}""", "OP"),
                repo.addAnnotation(layer, AnnotationType.ROUTE, """{"type":"LineString","coordinates":[[7.1,49.1],[7.2,49.2]]}""", "Track"),
            )
        }
        scenario = compose.startOnMaps(profile)
        compose.onNodeWithText("Layers (0)").performClick()
        compose.waitForText("Annotations (1)")
        compose.onNodeWithText("Annotations (1)").performClick()
        compose.onNodeWithContentDescription("Inspect annotation layer").performClick()
        compose.waitForText("Patrol · OBJECTS (2)")
        compose.waitForText("Track")

        compose.onNode(hasContentDescription("Pin to Emergency") and hasParent(hasText("OP"))).performClick()
        compose.onNodeWithText("Pin to Emergency (this profile)").performClick()
        val pins = compose.eventually({ db.emergencyPinDao().observeForItem("ANNOTATION", ids[0]).first() }) { it.isNotEmpty() }
        assertEquals("p1", pins.single().profileId)

        compose.onNodeWithText("Export layer").performClick()
        val exported = JSONObject(sharedFile("exports").readText())
        assertEquals(2, exported.getJSONArray("features").length())

        compose.onNodeWithText("Send to ATAK").performClick()
        val kml = sharedFile("atak_share").readText()
        assertEquals(2, Regex("<Placemark>").findAll(kml).count())
    }
}
