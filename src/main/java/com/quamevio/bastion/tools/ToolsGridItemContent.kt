/*
 * Renders one lazy grid item as an AppCard. The class holds the shared item list, the view model,
 * the launcher and the observed state holders. invoke is called with an index and resolves that
 * item into a ToolEntry, then reads its label, icon, module standing and selection, pin and
 * favorite state. It wraps each user action in a remembered action object and hands everything to
 * AppCard. Because the State values are read inside this composable, a change to modules, filter,
 * selection, pins or favorites recomposes the item.
 */
package com.quamevio.bastion.tools

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.quamevio.bastion.modules.ModuleScanner
import com.quamevio.bastion.modules.ToolLauncher
import com.quamevio.bastion.tools.model.ToolEntry

import kotlinx.coroutines.CoroutineScope

/**
 * The Grid item content responsible for turning a tool entry into the
 * eventual UI component using a set of parameters.
 */
class ToolsGridItemContent(
    private val items: List<Any?>,
    private val viewModel: ToolsViewModel,
    private val onModuleDetails: (String) -> Unit,
    private val toolLauncher: ToolLauncher,
    private val context: Context,
    private val scope: CoroutineScope,
    private val modules: State<Map<String, ModuleScanner.InstalledModule>>,
    private val selectedFilter: State<ToolsViewModel.CategoryFilter>,
    private val selectionMode: State<Boolean>,
    private val selectedIds: State<Set<String>>,
    private val snackbarHostState: SnackbarHostState,
    private val pinnedPackages: State<Set<String>>,
    private val favoritePackages: State<Set<String>>,
    private val changePrimaryTarget: MutableState<ToolEntry?>,
    private val editorTarget: MutableState<ToolEntry?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must be within items, and the element there must be a non-null ToolEntry,
        // otherwise the cast throws.
        val tool = items[index] as ToolEntry
        val systemLabel = viewModel.systemLabel(tool.packageName)
        val label = tool.displayLabel(systemLabel)

        // When no installed module is recorded for this package, module is null, and so is
        // standing.
        val module = modules.value[tool.packageName]
        val standing = module?.standing

        // Callbacks are remembered so they are only recreated when their inputs change.
        val details = remember(onModuleDetails, tool) { OpenModuleDetailsAction(onModuleDetails, tool) }
        val ico: Drawable? = viewModel.icon(tool.packageName)
        // isAll is true only when the current category filter is All.
        val isAll = selectedFilter.value == ToolsViewModel.CategoryFilter.All

        val inSelectionMode = selectionMode.value
        val selected = selectedIds.value.contains(tool.id)

        // label is one of the keys, so a change to the displayed label rebuilds the launch action,
        // and the action shows the new text.
        val launchFn = remember(toolLauncher, context, tool, scope, label, viewModel) {
            InstallCheckAction(toolLauncher, context, tool, scope, snackbarHostState, label, viewModel)
        }

        // Both selection actions are always built, and AppCard receives both along with
        // inSelectionMode.
        val defaultFn = remember(viewModel, tool) { EnterSelectionAction(viewModel, tool) }
        val otherFn = remember(viewModel, tool) { ToggleSelectionAction(viewModel, tool) }

        val pinned = pinnedPackages.value.contains(tool.packageName)
        val favorite = favoritePackages.value.contains(tool.packageName)

        val pinFn = remember(viewModel, tool) { PinAppAction(viewModel, tool) }
        val favFn = remember(viewModel, tool) { ToggleFavoriteAction(viewModel, tool) }
        val hideFn = remember(viewModel, tool) { RemoveAppAction(viewModel, tool) }
        // Keyed on tool alone. The action writes the shared MutableState, so whoever observes
        // changePrimaryTarget sees the chosen entry.
        val primaryFn = remember(tool) { SetChangePrimaryTargetAction(tool, changePrimaryTarget) }
        val editorFn = remember(tool) { SetEditorTargetAction(tool, editorTarget) }
        val unpinFn = remember(viewModel, tool) { UnpinAppAction(viewModel, tool) }

        // Finally the UI component.
        AppCard(
            tool,
            label,
            standing,
            details,
            ico,
            isAll,
            inSelectionMode,
            selected,
            launchFn,
            defaultFn,
            otherFn,
            pinned,
            favorite,
            pinFn,
            favFn,
            hideFn,
            primaryFn,
            editorFn,
            unpinFn,
        )
    }
}
