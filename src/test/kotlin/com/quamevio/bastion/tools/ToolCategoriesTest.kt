/*
 * Runs a category through its whole life on the Tools grid: it is created, coloured, assigned to
 * apps as a primary and as a secondary category, used as a filter and then deleted. Three apps are
 * seeded into the default loadout, and every step is checked against ToolsViewModel's categories,
 * activeLoadout, visibleEntries and selectedFilter. Helpers confine text matches to dialogs and
 * scroll the horizontal chip row before any chip that may lie off screen is tapped.
 */
package com.quamevio.bastion.tools

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import com.quamevio.bastion.core.profile.OperationalProfile
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolCategoriesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var vm: ToolsViewModel

    /**
     * Assigns vm, so it must run before entry() or any other view-model read.
     */
    private fun host(vararg inLoadout: String) { vm = compose.startTools(*inLoadout) }

    /**
     * Fails the test through !! or first() if there is no active loadout or the package is not in
     * it.
     */
    private fun entry(pkg: String) = vm.activeLoadout.value!!.appEntries.first { it.packageName == pkg }
    /**
     * Restricts the match to nodes inside a dialog, so grid chips or rows with the same text
     * cannot match.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /** The category chip row is wider than a phone: scroll it to [key] first. */
    private fun chipRow(key: String) =
        compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("Pinned"))).performScrollToKey(key)
    /**
     * Scrolls the chip row to its "edit" key first, so the button exists on screen, and then opens
     * the editor for the currently selected category.
     */
    private fun editCategory() {
        chipRow("edit")
        compose.onNodeWithContentDescription("Edit category").performClick()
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
        // A newly created category becomes the selected filter, and because no app has it yet the
        // empty-filter message appears.
        compose.waitForText("No tools match this filter")
        // single() also asserts that exactly one category exists.
        val comms = vm.categories.value.single()

        // Colour it: the first swatch after "No color".
        editCategory()
        // The colour swatches carry neither text nor a content description. "No color" and the
        // dialog buttons carry text, so this matcher leaves them out.
        val bare = SemanticsMatcher("no label") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        compose.onAllNodes(hasClickAction() and bare and hasAnyAncestor(isDialog()))[0].performClick()
        compose.await { vm.categories.value.single().colorToken == "CRIMSON" }
        inDialog("Done").performClick()

        // Alpha gets it as primary, Bravo as a secondary.
        chipRow("all")
        // The Comms filter shows no apps, so All is selected again to bring Alpha's and Bravo's
        // menus back onto the grid.
        compose.onNodeWithText("All").performClick()
        compose.menu("Alpha", "Primary category")
        inDialog("Comms").performClick()
        compose.await { entry(alpha).primary?.id == comms.id }
        compose.menu("Bravo", "Edit categories")
        // The category name can appear more than once in the sheet. The ancestor constraint aims
        // the tap at the Comms node that sits under the "ALSO IN (SECONDARY)" heading.
        compose.onNode(hasText("Comms") and hasAnyAncestor(hasAnyDescendant(hasText("ALSO IN (SECONDARY)")))).performClick()
        compose.await { entry(bravo).secondaries.map { it.id } == listOf(comms.id) }
        Espresso.pressBack()
        // Waiting for the heading to disappear confirms the sheet has closed before the filter
        // chips are tapped.
        compose.waitForText("ALSO IN (SECONDARY)", present = false)

        // Filter by it: Alpha and Bravo, not Charlie.
        compose.onNode(hasText("Comms") and isSelectable()).performClick()
        // Alpha matches through its primary category and Bravo through its secondary. Charlie has
        // no category, so it is filtered out.
        compose.await { vm.visibleEntries.value.map { it.packageName } == listOf(alpha, bravo) }
        compose.onNodeWithText("Alpha").assertExists()
        compose.waitForText("Charlie", present = false)

        // Delete it: the filter goes back to All and Alpha is uncategorized again.
        editCategory()
        inDialog("Delete category").performClick()
        compose.await { vm.categories.value.isEmpty() }
        compose.waitForText("Charlie")
        // Deleting the selected category resets the filter to All, which is why Charlie is shown
        // again.
        assertEquals(ToolsViewModel.CategoryFilter.All, vm.selectedFilter.value)
        compose.await { entry(alpha).primary == null }
    }
}
