package com.quamevio.bastion.tools

import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.tools.ToolsRepository.Companion.DEFAULT_LOADOUT_ID
import com.quamevio.bastion.ui.theme.BastionTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule(order = 0) val start = AppStart()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: ToolsViewModel
    private var route by mutableStateOf("tools")

    /** The Tools and picker routes as BastionNavHost.kt calls them. */
    private fun host(vararg inLoadout: String) {
        compose.setContent {
            BastionTheme {
                val toolsViewModel: ToolsViewModel = viewModel()
                vm = toolsViewModel
                LaunchedEffect(Unit) { toolsViewModel.setActiveProfile(OperationalProfile.general()) }
                if (route == "tools") {
                    ToolsScreen(vm = toolsViewModel, onCuratePicker = { route = "picker" }, onEditLoadout = {}, onModuleIntel = {})
                } else {
                    AppPickerScreen(vm = toolsViewModel, onDone = { route = "tools" })
                }
            }
        }
        compose.waitForIdle()
        runBlocking {
            vm.repository.ensureSeeded()
            inLoadout.forEach { vm.repository.addApp(DEFAULT_LOADOUT_ID, it) }
        }
    }

    private fun loadoutPackages() = vm.activeLoadout.value?.appEntries.orEmpty().map { it.packageName }

    @Test
    fun pickerAddsTwoAppsAndRemovesOneAndTheGridShowsTheLoadout() {
        val alpha = installApp("Alpha")
        val bravo = installApp("Bravo")
        installApp("Charlie")
        host()
        compose.onNodeWithContentDescription("Add apps").performClick()
        compose.waitForText("Charlie")
        compose.await { vm.activeLoadout.value != null }
        compose.onNodeWithText("Alpha").performClick()
        compose.await { loadoutPackages() == listOf(alpha) }
        compose.onNodeWithText("Bravo").performClick()
        compose.await { loadoutPackages() == listOf(alpha, bravo) }
        compose.onNodeWithText("Alpha").performClick()
        compose.await { loadoutPackages() == listOf(bravo) }
        compose.onNodeWithText("DONE").performClick()
        compose.waitForText("Bravo")
        assertEquals(0, compose.onAllNodesWithText("Alpha").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Charlie").fetchSemanticsNodes().size)
    }

    @Test
    fun launchingAPlainAppStartsItsLaunchIntent() {
        val alpha = installApp("Alpha")
        host(alpha)
        val activity = compose.activity
        compose.waitForText("Alpha")
        compose.onNodeWithText("Alpha").performClick()
        compose.await { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(alpha, shadowOf(activity).nextStartedActivity.component?.packageName)
    }

    @Test
    fun anAppNoLongerInstalledOffersToRemoveIt() {
        host("com.example.gone")
        compose.waitForText("com.example.gone")
        compose.onNodeWithText("com.example.gone").performClick()
        compose.waitForText("com.example.gone is not installed")
        compose.onNodeWithText("Remove").performClick()
        compose.waitForText("No tools in this loadout yet")
        assertEquals(emptyList<String>(), loadoutPackages())
    }
}
