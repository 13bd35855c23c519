package com.quamevio.bastion.sync

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.openDock
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationLayerEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.maps.AnnotationSyncArtifact
import com.quamevio.bastion.maps.WaypointSyncArtifact
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * The app started to its Sync tab, past the tour, the gate dark as at a fresh start (NetworkGate is
 * process state the test environment does not reset); [vm] is the nav host's SyncViewModel.
 */
internal fun ComposeTestRule.startToSync(): Pair<ActivityScenario<MainActivity>, SyncViewModel> {
    NetworkGate.disarm()
    NetworkGate.setTransferring(false)
    NetworkGate.setSyncing(false)
    skipTour()
    val scenario = startApp()
    openDock("Sync")
    lateinit var vm: SyncViewModel
    scenario.onActivity { vm = ViewModelProvider(it)[SyncViewModel::class.java] }
    return scenario to vm
}

/** A server profile stored as the editor stores it, before the start reads it. */
internal fun storeServer(profile: SyncServerProfile, password: String?) {
    val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    SyncServerProfileRepository(prefs, KeystoreCredentialStore(prefs)).save(profile, password, null)
}

/** A server folder with one book, one map package, one waypoint file and one annotation layer. */
internal fun fillServer(root: File) {
    File(root, "library/Field").mkdirs()
    File(root, "library/Field/manual.txt").writeText("Field manual\n\nChapter one.")
    File(root, "maps").mkdirs()
    File(root, "maps/area.kml").writeText(
        """<?xml version="1.0"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document><Placemark><name>Gate</name>""" +
            """<Point><coordinates>24.1,45.2</coordinates></Point></Placemark></Document></kml>""",
    )
    File(root, "waypoints").mkdirs()
    File(root, "waypoints/rally.geojson").writeText(WaypointSyncArtifact.serialize(
        WaypointEntity("wp-rally", "Rally point", 45.2, 24.1, "35TLM", "", null, 1L, false),
    ))
    File(root, "annotations").mkdirs()
    File(root, "annotations/sector.geojson").writeText(AnnotationSyncArtifact.serialize(
        AnnotationLayerEntity(id = "layer-sector", name = "Sector", aorTag = null, createdAt = 1L),
        listOf(AnnotationEntity(id = "a1", layerId = "layer-sector", type = "POINT",
            geometryJson = """{"type":"Point","coordinates":[24.1,45.2]}""", createdAt = 1L)),
    ))
}

/** Runs the main looper until [done]: a sync's steps come back to the main thread. */
internal fun ComposeTestRule.awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    waitForIdle()
}

/** Taps Sync Now on the Sync tab and waits for [vm]'s run to end. */
internal fun ComposeTestRule.syncNowAndWait(vm: SyncViewModel) {
    onNodeWithTag("sync_list").performScrollToNode(hasText("Sync Now"))
    onNodeWithText("Sync Now").performClick()
    awaitMain { vm.syncJob?.isCompleted == true }
}
