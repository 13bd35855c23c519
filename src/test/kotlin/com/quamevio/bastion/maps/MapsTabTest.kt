package com.quamevio.bastion.maps

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.forgetViewModelFactory
import com.quamevio.bastion.ui.theme.BastionTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapsTabTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val profile = OperationalProfile(id = "p1", name = "North", aor = AOR.EUCOM)
    private lateinit var db: BastionDatabase
    private var opened = false

    @Before fun open() {
        forgetViewModelFactory()
        db = openAtStart(compose.activity)
    }
    @After fun close() = endProcess()

    /** The Maps tab as the nav host's `maps` route shows it. */
    private fun hostMaps() = compose.setContent {
        BastionTheme { MapsScreen(profile = profile, onOpenMap = { opened = true }) }
    }

    private fun waypoint(id: String, title: String, at: Long, aor: String?) = runBlocking {
        db.waypointDao().upsert(WaypointEntity(id, title, 49.0, 7.0, "32U LV 12345 67890", "", aor, at, false))
    }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun pinOf(id: String) = runBlocking { db.emergencyPinDao().observeForItem("LOCATION", id).first() }

    @Test
    fun waypointsAreListedFilteredOpenedPinnedAndDeleted() {
        waypoint("a", "Cairn", 1, "EUCOM")
        waypoint("b", "Well", 2, null)
        waypoint("c", "Bridge", 3, "EUCOM")
        hostMaps()
        compose.waitForText("WAYPOINTS (3)")
        compose.waitForText("Bridge")
        assertTrue(top("Bridge") < top("Well"))

        compose.onNodeWithText("Search waypoints").performTextInput("wel")
        compose.onNodeWithText("Bridge").assertDoesNotExist()
        compose.onNodeWithText("Well").assertExists()
        compose.onNodeWithText("Search waypoints").performTextReplacement("")
        compose.onNodeWithText("Only EUCOM").performClick()
        compose.onNodeWithText("Well").assertDoesNotExist()
        compose.onNodeWithText("Bridge").assertExists()

        compose.onNodeWithText("Bridge").performClick()
        assertTrue(opened)
        val prefs = compose.activity.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        assertEquals("c", MapFocusHandoff.consumeWaypoint(prefs))

        compose.onNodeWithText("Search waypoints").performTextInput("Bridge")
        compose.onNodeWithContentDescription("Pin to Emergency").performClick()
        compose.onNodeWithText("Pin to profile").performClick()
        assertEquals(listOf("p1"), compose.eventually({ pinOf("c") }) { it.isNotEmpty() }.map { it.profileId })
        compose.onNodeWithContentDescription("Unpin from Emergency").performClick()
        compose.eventually({ pinOf("c") }) { it.isEmpty() }
        compose.onNodeWithContentDescription("Pin to Emergency").performClick()
        compose.onNodeWithText("Pin globally").performClick()
        assertEquals(listOf(null), compose.eventually({ pinOf("c") }) { it.isNotEmpty() }.map { it.profileId })

        compose.onNodeWithText("X").performClick()
        compose.eventually({ db.waypointDao().getAllOnce().map { it.id } }) { "c" !in it }
    }
}
