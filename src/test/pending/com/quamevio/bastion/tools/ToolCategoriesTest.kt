package com.quamevio.bastion.tools

import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.tools.ToolsRepository.Companion.DEFAULT_LOADOUT_ID
import com.quamevio.bastion.ui.theme.BastionTheme
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolCategoriesTest {
    @get:Rule(order = 0) val start = AppStart()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: ToolsViewModel

    /** The Tools route as BastionNavHost.kt calls it. */
    private fun host(vararg inLoadout: String) {
        compose.setContent {
            BastionTheme {
                val toolsViewModel: ToolsViewModel = viewModel()
                vm = toolsViewModel
                LaunchedEffect(Unit) { toolsViewModel.setActiveProfile(OperationalProfile.general()) }
                ToolsScreen(vm = toolsViewModel, onCuratePicker = {}, onEditLoadout = {}, onModuleIntel = {})
            }
        }
        compose.waitForIdle()
        runBlocking {
            vm.repository.ensureSeeded()
            inLoadout.forEach { vm.repository.addApp(DEFAULT_LOADOUT_ID, it) }
        }
        inLoadout.forEach { compose.waitForText(vm.labelFor(it)) }
    }

    private fun entry(pkg: String) = vm.activeLoadout.value!!.appEntries.first { it.packageName == pkg }
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun menu(label: String, action: String) {
        compose.onNodeWithContentDescription("Actions for $label").performClick()
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun createColourAssignFilterAndDeleteACategory() {
        val alpha = installApp("Alpha")
        val bravo = installApp("Bravo")
        val charlie = installApp("Charlie")
        host(alpha, bravo, charlie)

        // Create: the new category becomes the filter, and no tool has it yet.
        compose.onNodeWithContentDescription("New category").performClick()
        inDialog("Name").performTextInput("Comms")
        inDialog("Create").performClick()
        compose.waitForText("No tools match this filter")
        val comms = vm.categories.value.single()

        // Colour it: the first swatch after "No color".
        compose.onNodeWithContentDescription("Edit category").performClick()
        val bare = SemanticsMatcher("no label") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        compose.onAllNodes(hasClickAction() and bare and hasAnyAncestor(isDialog()))[0].performClick()
        compose.await { vm.categories.value.single().colorToken == "CRIMSON" }
        inDialog("Done").performClick()

        // Alpha gets it as primary, Bravo as a secondary.
        compose.onNodeWithText("All").performClick()
        menu("Alpha", "Primary category")
        inDialog("Comms").performClick()
        compose.await { entry(alpha).primary?.id == comms.id }
        menu("Bravo", "Edit categories")
        compose.onNode(hasText("Comms") and hasAnyAncestor(hasAnyDescendant(hasText("ALSO IN (SECONDARY)")))).performClick()
        compose.await { entry(bravo).secondaries.map { it.id } == listOf(comms.id) }
        Espresso.pressBack()
        compose.waitForText("ALSO IN (SECONDARY)", present = false)

        // Filter by it: Alpha and Bravo, not Charlie.
        compose.onNode(hasText("Comms") and isSelectable()).performClick()
        compose.await { vm.visibleEntries.value.map { it.packageName } == listOf(alpha, bravo) }
        compose.onNodeWithText("Alpha").assertExists()
        compose.waitForText("Charlie", present = false)

        // Delete it: the filter goes back to All and Alpha is uncategorized again.
        compose.onNodeWithContentDescription("Edit category").performClick()
        inDialog("Delete category").performClick()
        compose.await { vm.categories.value.isEmpty() }
        compose.waitForText("Charlie")
        assertEquals(ToolsViewModel.CategoryFilter.All, vm.selectedFilter.value)
        compose.await { entry(alpha).primary == null }
    }
}
