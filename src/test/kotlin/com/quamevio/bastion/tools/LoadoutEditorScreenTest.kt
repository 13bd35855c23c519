package com.quamevio.bastion.tools

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.tools.ToolsRepository.Companion.DEFAULT_LOADOUT_ID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1200dp")
class LoadoutEditorScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var vm: ToolsViewModel

    private fun loadout(id: String) = vm.loadouts.value.firstOrNull { it.id == id }
    private fun switchProfile(from: String, to: String) {
        compose.onNode(hasText(from) and hasClickAction()).performClick()
        compose.onNodeWithTag("profile_switch_$to").performClick()
        compose.waitForIdle()
    }

    @Test
    fun editAReorderAndDeleteALoadoutAndSwitchByProfile() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        ProfileRepository(prefs).save(OperationalProfile(id = "night", name = "Night ops"))
        val alpha = installApp("Alpha")
        val bravo = installApp("Bravo")
        vm = compose.startTools(alpha, bravo)
        val spare = runBlocking { vm.repository.createLoadout("Spare") }
        compose.onNodeWithContentDescription("Loadouts").performClick()
        compose.onNodeWithText("Edit Default").performClick()
        compose.waitForText("All profiles")

        compose.onNodeWithText("Default").performTextReplacement("Field")
        compose.onNodeWithText("All profiles").performClick()
        compose.onNodeWithText("Night ops").performClick()
        compose.await { loadout(DEFAULT_LOADOUT_ID)?.let { it.name == "Field" && it.profileId == "night" } == true }

        // Switching to the bound profile switches the loadout; the override then pins the other one.
        Espresso.pressBack()
        switchProfile("General", "night")
        compose.await { vm.activeLoadout.value?.id == DEFAULT_LOADOUT_ID }
        switchProfile("Night ops", "default")
        compose.await { vm.activeLoadout.value?.id == spare }
        compose.onNodeWithContentDescription("Loadouts").performClick()
        compose.onNodeWithText("Edit Field").performClick()
        compose.onNode(isToggleable()).performClick()
        compose.await { vm.activeLoadout.value?.id == DEFAULT_LOADOUT_ID }
        assertEquals(DEFAULT_LOADOUT_ID, vm.manualOverrideId.value)

        // Drag Alpha below Bravo.
        compose.onNodeWithText("Alpha").performTouchInput {
            down(center); advanceEventTime(1_000)
            repeat(5) { moveBy(Offset(0f, 40f)) }
            up()
        }
        compose.await { loadout(DEFAULT_LOADOUT_ID)?.appEntries?.map { it.packageName } == listOf(bravo, alpha) }

        // Bravo's label and AOR tag, then remove it.
        compose.onAllNodesWithContentDescription("Edit entry")[0].performClick()
        compose.onNodeWithText("Label").performTextInput("Radio")
        compose.onNodeWithText("None").performClick()
        compose.onNodeWithText(AOR.entries.first().name).performClick()
        compose.await {
            loadout(DEFAULT_LOADOUT_ID)?.appEntries?.first()?.let { it.customLabel == "Radio" && it.aorTag == AOR.entries.first().name } == true
        }
        compose.onNodeWithText("Remove").performClick()
        compose.await { loadout(DEFAULT_LOADOUT_ID)?.appEntries?.map { it.packageName } == listOf(alpha) }

        compose.onNodeWithText("Delete").performClick()
        compose.await { loadout(DEFAULT_LOADOUT_ID) == null }
        compose.waitForText("Spare")
    }
}
