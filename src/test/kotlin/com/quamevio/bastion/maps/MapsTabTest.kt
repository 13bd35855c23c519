/*
 * Robolectric UI test of the Maps tab's waypoint list on a tall screen. Two waypoints go straight
 * into the database, one tied to EUCOM, and a notes module links to the second. The test then
 * checks the list's order, text search and AOR filter. It also covers opening a row in the viewer
 * and pinning to the emergency screen, per profile and globally. Last comes deletion, which first
 * warns about the module link. Presses go through the click semantics action, and database effects
 * are awaited with eventually.
 */
package com.quamevio.bastion.maps

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.ModuleLinkEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.openEmergency
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MapsTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val db = startedDb()

    /**
     * Latitude grows with at: at = 2 gives 49.2 and at = 3 gives 49.3, the value the viewer's
     * camera check expects. The MGRS text is fixed, not derived from the position.
     */
    private fun waypoint(id: String, title: String, at: Long, aor: String?) = runBlocking {
        db.waypointDao().upsert(WaypointEntity(id, title, 49.0 + at / 10.0, 7.0, "32U LV 12345 67890", "", aor, at, false))
    }

    /** Pressed through its click action (on this tall screen, touches injected after a popup closed failed). */
    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)

    /** A row's pin button, found by its icon's label. */
    private fun pinButton(label: String): SemanticsNodeInteraction {
        // The icon's description is searched in the unmerged tree; onParent then gives the button
        // that holds the icon.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription(label), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(hasContentDescription(label), useUnmergedTree = true).onParent()
    }

    /**
     * Top edge in root coordinates, used to compare the rows' order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Reads the first emitted list of emergency pins for the LOCATION item with this id.
     */
    private fun pinOf(id: String) = runBlocking { db.emergencyPinDao().observeForItem("LOCATION", id).first() }

    @Test
    fun waypointsAreListedFilteredOpenedPinnedAndDeleted() {
        waypoint("b", "Well", 2, null)
        waypoint("c", "Bridge", 3, "EUCOM")
        runBlocking { db.moduleLinkDao().insertAll(listOf(ModuleLinkEntity("notes", "note-7", "waypoint", "c", 1))) }
        val scenario = compose.startOnMaps(OperationalProfile(id = "p1", name = "North", aor = AOR.EUCOM))
        compose.waitForText("WAYPOINTS (2)")
        compose.waitForText("Bridge")
        // Bridge, whose at is 3, is listed above Well, whose at is 2.
        assertTrue(top("Bridge") < top("Well"))

        // The lower-case wel finds Well but not Bridge.
        compose.onNodeWithText("Search waypoints").performTextInput("wel")
        compose.onNodeWithText("Bridge").assertDoesNotExist()
        compose.onNodeWithText("Well").assertExists()
        // Clears the search before the AOR filter is tried.
        compose.onNodeWithText("Search waypoints").performTextReplacement("")
        // Only EUCOM hides Well, whose aor is null.
        compose.onNodeWithText("Only EUCOM").press()
        compose.onNodeWithText("Well").assertDoesNotExist()

        // A row opens the viewer on the waypoint, with its sheet.
        compose.onNodeWithText("Bridge").press()
        compose.waitForIdle()
        compose.onNode(hasText("MAP VIEWER")).assertExists()
        // The camera must reach Bridge's latitude of 49.3 to within 1e-6.
        compose.waitUntil(5_000) { compose.map(scenario).cameraPosition.target?.latitude?.let { Math.abs(it - 49.3) < 1e-6 } == true }
        compose.onNodeWithText("Save Changes").assertExists()
        compose.back(scenario)

        compose.onNodeWithText("Search waypoints").performTextReplacement("Bridge")
        pinButton("Pin to Emergency").press()
        // A profile pin stores the active profile's id, p1.
        compose.onNodeWithText("Pin to profile").press()
        assertEquals(listOf("p1"), compose.eventually({ pinOf("c") }) { it.isNotEmpty() }.map { it.profileId })
        pinButton("Unpin from Emergency").press()
        compose.eventually({ pinOf("c") }) { it.isEmpty() }
        pinButton("Pin to Emergency").press()
        compose.onNodeWithText("Pin globally").press()
        // A global pin stores a null profile id.
        assertEquals(listOf(null), compose.eventually({ pinOf("c") }) { it.isNotEmpty() }.map { it.profileId })
        compose.openEmergency()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Bridge")).fetchSemanticsNodes().isNotEmpty() }
        // The emergency row's tag carries the waypoint id c.
        compose.onNodeWithTag("emergency_loc_c").assertExists()
        compose.back(scenario)

        // A waypoint that a module links to asks first.
        compose.onNodeWithText("Search waypoints").performTextReplacement("Bridge")
        // Bridge is linked from note-7, so pressing X shows the linked-delete prompt instead of
        // deleting at once.
        compose.onNodeWithText("X").press()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Bridge is linked from", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("linked_delete_remove").press()
        // Choosing remove deletes waypoint c from the database.
        compose.eventually({ db.waypointDao().getAllOnce().map { it.id } }) { "c" !in it }
    }
}
