/*
 * Renders one row of the loadout editor list for a given index, acting as the item-content lambda
 * of a lazy list. It reads the entry at that index and uses its package name as the key that the
 * shared expand and drag states are compared against. It builds the row's callbacks and modifiers
 * from the view model, the current loadout and the shared mutable states, then passes them all to
 * EditorEntryRow. Every row receives the same state holders, so changes made from one row are seen
 * by the others.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex

import com.quamevio.bastion.tools.model.ToolEntry
import com.quamevio.bastion.tools.model.ToolLoadout

private class LoadoutEditorItemContent(
    private val items: List<ToolEntry>,
    private val viewModel: ToolsViewModel,
    private val expandedPkgState: MutableState<String?>,
    private val current: ToolLoadout,
    private val draggingKeyState: MutableState<String?>,
    private val dragOffsetState: MutableFloatState,
    private val categoryEditorTargetState: MutableState<String?>,
    private val localOrderState: MutableState<List<ToolEntry>?>,
    private val listState: LazyListState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val pkg = entry.packageName
        // A row counts as dragged or expanded when its package name equals the single key held in
        // the matching shared state; a null key matches no row.
        val isDragging = draggingKeyState.value == pkg
        val rowLabel = viewModel.systemLabel(pkg)
        val isExpandedRow = expandedPkgState.value == pkg
        // A zIndex of 1 draws the dragged row above its siblings, so it is not covered while it
        // moves over them.
        val zModifier = Modifier.zIndex(if (isDragging) 1f else 0f)
        val rowModifier =
            zModifier.graphicsLayer(remember(isDragging) { DragOffsetLayerBlock(isDragging, dragOffsetState) })
        val rowLabelContent = EditorLabelContent(viewModel, pkg)
        // Keyed on the state holder and package, so each row keeps its own toggle across
        // recompositions.
        val rowOnToggle =
            remember(expandedPkgState, pkg) {
                ToggleExpandedPackage(pkg, expandedPkgState)
            }
        val rowOnCategorySelected =
            remember(viewModel, current, pkg) {
                ChangeSystemCategoryLambda(viewModel, current, pkg)
            }
        val rowOnEditCategory =
            remember(entry) {
                CategoryEditorLambda(entry, categoryEditorTargetState)
            }
        val rowOnRemove =
            remember(viewModel, current, pkg) {
                RemoveFromLoadoutLambda(viewModel, current, pkg)
            }
        // This one is not remembered and is built again on every recomposition, with the drag,
        // order and scroll state it needs.
        val rowContentMod =
            EditorRowContentLambda(
                entry,
                viewModel,
                pkg,
                draggingKeyState,
                current,
                localOrderState,
                listState,
                dragOffsetState,
            )
        EditorEntryRow(
            entry = entry,
            label = rowLabel,
            labelContent = rowLabelContent,
            isExpanded = isExpandedRow,
            onToggleExpanded = rowOnToggle,
            onCategorySelected = rowOnCategorySelected,
            onEditCategory = rowOnEditCategory,
            onRemove = rowOnRemove,
            rowContentModifier = rowContentMod,
            modifier = rowModifier,
        )
    }
}
