/*
 * Tests the Tools tab end to end. Each tap in the app picker toggles an app in or out of the
 * active loadout, and the grid shows only the apps left in it. Tapping a plain app starts its
 * launch intent. Tapping an entry whose package is not installed shows a snackbar that can remove
 * the entry.
 */
package com.quamevio.bastion.tools

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Tools grid and picker jobs, from the start's Tools tab. */
@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var vm: ToolsViewModel

    /**
     * Lists the active loadout's packages in order, or an empty list while no loadout is active.
     */
    private fun loadoutPackages() = vm.activeLoadout.value?.appEntries.orEmpty().map { it.packageName }

    @Test
    fun pickerAddsTwoAppsAndRemovesOneAndTheGridShowsTheLoadout() {
        val alpha = installApp("Alpha")
        val bravo = installApp("Bravo")
        installApp("Charlie")
        // No apps are seeded here, because the picker is what adds them.
        vm = compose.startTools()
        compose.onNodeWithContentDescription("Add apps").performClick()
        compose.waitForText("Charlie")
        // Waits for an active loadout, so the picker's taps have a loadout to write to.
        compose.await { vm.activeLoadout.value != null }
        compose.onNodeWithText("Alpha").performClick()
        compose.await { loadoutPackages() == listOf(alpha) }
        compose.onNodeWithText("Bravo").performClick()
        compose.await { loadoutPackages() == listOf(alpha, bravo) }
        compose.onNodeWithText("Alpha").performClick()
        // A second tap on Alpha takes it out again and leaves Bravo alone.
        compose.await { loadoutPackages() == listOf(bravo) }
        compose.onNodeWithText("DONE").performClick()
        compose.waitForText("Bravo")
        assertEquals(0, compose.onAllNodesWithText("Alpha").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Charlie").fetchSemanticsNodes().size)
    }

    @Test
    fun launchingAPlainAppStartsItsLaunchIntent() {
        val alpha = installApp("Alpha")
        compose.startTools(alpha)
        // Drains activities started during startup, so the check below only sees the one started
        // by the tap.
        lastStarted()
        compose.onNodeWithText("Alpha").performClick()
        compose.await { lastStarted()?.component?.packageName == alpha }
    }

    @Test
    fun anAppNoLongerInstalledOffersToRemoveIt() {
        // The snackbar's action sits where the emergency button starts: the user has moved it up.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
            .edit().putFloat("fab_y", 0f).commit()
        // This package is never installed, so the entry is shown and tapped under its package
        // name.
        vm = compose.startTools("com.example.gone")
        // The snackbar waits for the user: the clock stands still while it is read.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("com.example.gone").performClick()
        // With the clock frozen, each poll advances it 100 ms until the snackbar text appears.
        compose.await {
            compose.mainClock.advanceTimeBy(100)
            compose.onAllNodesWithText("com.example.gone is not installed").fetchSemanticsNodes().isNotEmpty()
        }
        // Remove is tapped while the clock is still stopped, so the snackbar cannot time out
        // before the tap.
        compose.onNodeWithText("Remove").performClick()
        // The clock runs again so the removal and the empty-loadout message can be composed.
        compose.mainClock.autoAdvance = true
        compose.waitForText("No tools in this loadout yet")
        assertEquals(emptyList<String>(), loadoutPackages())
    }
}
