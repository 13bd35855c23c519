package com.quamevio.bastion.maps

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.AnnotationType
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.ui.theme.BastionTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnnotationObjectsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val profile = OperationalProfile(id = "p1", name = "North")
    private lateinit var db: BastionDatabase

    @Before fun open() {
        forgetSharedViewModelFactory()
        LayerSheetMemory.lastTab = LayerSheetTab.MAPS
        db = openAtStart(compose.activity)
    }
    @After fun close() = endProcess()

    /** The file a share chooser started by the sheet hands on. */
    private fun sharedFile(dir: String): File {
        var chooser: Intent? = null
        compose.waitUntil(15_000) { shadowOf(compose.activity).nextStartedActivity?.also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.quamevio.bastion.fileprovider", uri.authority)
        return File(File(compose.activity.cacheDir, dir), uri.lastPathSegment!!)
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
        compose.setContent { BastionTheme { MapsScreen(profile = profile, onOpenMap = {}) } }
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
