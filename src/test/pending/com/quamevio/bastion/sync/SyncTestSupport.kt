package com.quamevio.bastion.sync

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.forgetViewModelFactory
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationLayerEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.maps.AnnotationSyncArtifact
import com.quamevio.bastion.maps.WaypointSyncArtifact
import com.quamevio.bastion.standin.AndroidKeyStoreStandIn
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * A fresh process for sync: the gate dark, the keystore stand-in, the database opened as at start
 * (unless [openDb] is false: a native-graphics sandbox must not load the SQLCipher stand-in's native
 * library a second time in the JVM; the view model then opens it with Room's plain helper).
 */
internal fun startForSync(context: Context, openDb: Boolean = true) {
    NetworkGate.disarm()
    NetworkGate.setTransferring(false)
    NetworkGate.setSyncing(false)
    AndroidKeyStoreStandIn.install()
    forgetViewModelFactory()
    endProcess()
    if (openDb) openAtStart(context)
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
internal fun ComposeContentTestRule.awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    waitForIdle()
}
