package com.quamevio.bastion.tools

import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.tools.ToolsRepository.Companion.DEFAULT_LOADOUT_ID
import com.quamevio.bastion.ui.theme.BastionTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1200dp")
class LoadoutEditorScreenTest {
    @get:Rule(order = 0) val start = AppStart()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: ToolsViewModel
    private val general = OperationalProfile.general()
    private val night = OperationalProfile(id = "night", name = "Night ops")
    private var closed = false

    /** The loadout editor route as BastionNavHost.kt calls it. */
    private fun host(loadoutId: String?) {
        compose.setContent {
            BastionTheme {
                val toolsViewModel: ToolsViewModel = viewModel()
                vm = toolsViewModel
                LaunchedEffect(Unit) { toolsViewModel.setActiveProfile(general) }
                LoadoutEditorScreen(
                    viewModel = toolsViewModel,
                    loadoutId = loadoutId,
                    profiles = listOf(general, night),
                    onBack = { closed = true },
                )
            }
        }
        compose.waitForIdle()
    }

    private fun loadout(id: String) = vm.loadouts.value.firstOrNull { it.id == id }

    @Test
    fun editAReorderAndDeleteALoadoutAndSwitchByProfile() {
        val alpha = installApp("Alpha")
        val bravo = installApp("Bravo")
        host(DEFAULT_LOADOUT_ID)
        val spare = runBlocking {
            vm.repository.ensureSeeded()
            vm.repository.addApp(DEFAULT_LOADOUT_ID, alpha)
            vm.repository.addApp(DEFAULT_LOADOUT_ID, bravo)
            vm.repository.createLoadout("Spare")
        }
        compose.waitForText("Bravo")

        compose.onNodeWithText("Default").performTextReplacement("Field")
        compose.onNodeWithText("All profiles").performClick()
        compose.onNodeWithText("Night ops").performClick()
        compose.await { loadout(DEFAULT_LOADOUT_ID)?.let { it.name == "Field" && it.profileId == "night" } == true }

        // Switching to the bound profile switches the loadout; the override then pins the other one.
        vm.setActiveProfile(night)
        compose.await { vm.activeLoadout.value?.id == DEFAULT_LOADOUT_ID }
        vm.setActiveProfile(general)
        compose.await { vm.activeLoadout.value?.id == spare }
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
        assertTrue(closed)
    }
}
