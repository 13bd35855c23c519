/*
 * Covers per-app actions on the Tools grid. Favouriting an app makes it appear under the Pinned
 * chip. Pinning an app to Emergency for the current profile records it in pinnedPackages and lists
 * it on the Emergency screen. Multi-select applies a primary category to several apps at once and
 * removes them together. Apps come from installApp and are put into the default loadout by
 * startTools.
 */
package com.quamevio.bastion.tools

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.quamevio.bastion.openEmergency
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsGridActionsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var vm: ToolsViewModel

    private fun host(vararg inLoadout: String) { vm = compose.startTools(*inLoadout) }

    @Test
    fun aFavouriteShowsUnderPinnedAndAnAppPinsToEmergency() {
        val alpha = installApp("Alpha")
        val bravo = installApp("Bravo")
        host(alpha, bravo)
        compose.menu("Alpha", "Add to favourites")
        compose.onNodeWithText("Pinned").performClick()
        // Under Pinned only favourites are shown, so Bravo has to disappear while Alpha stays.
        compose.waitForText("Bravo", present = false)
        compose.onNodeWithText("Alpha").assertExists()

        compose.onNodeWithText("All").performClick()
        compose.waitForText("Bravo")
        compose.menu("Bravo", "Pin to Emergency (this profile)")
        // Pinning is checked in the view model, then through the grid's indicator, and finally on
        // the Emergency screen itself.
        compose.await { vm.pinnedPackages.value == setOf(bravo) }
        compose.onNodeWithContentDescription("Pinned to Emergency").assertExists()
        compose.openEmergency()
        compose.waitForText("Bravo")
    }

    @Test
    fun twoSelectedAppsGetACategoryAndAreRemoved() {
        val alpha = installApp("Alpha")
        val bravo = installApp("Bravo")
        host(alpha, bravo)
        // Creates the category directly through the view model and keeps its id for the check
        // after the bulk assignment.
        val comms = runBlocking { vm.createCategoryReturningId("Comms") }

        // A long press enters selection mode with Alpha selected, and a plain tap then adds Bravo.
        // "2 selected" confirms that both are in the selection.
        compose.onNodeWithText("Alpha").performTouchInput { longClick() }
        compose.onNodeWithText("Bravo").performClick()
        compose.waitForText("2 selected")
        compose.onNodeWithContentDescription("Set primary category").performClick()
        compose.onNode(hasText("Comms") and hasAnyAncestor(isDialog())).performClick()
        compose.await { vm.activeLoadout.value!!.appEntries.all { it.primary?.id == comms } }

        // A fresh selection is made for the second bulk action.
        compose.onNodeWithText("Alpha").performTouchInput { longClick() }
        compose.onNodeWithText("Bravo").performClick()
        compose.waitForText("2 selected")
        compose.onNodeWithContentDescription("Remove selected").performClick()
        compose.waitForText("No tools in this loadout yet")
        assertEquals(emptyList<String>(), vm.activeLoadout.value!!.appEntries)
    }
}
