/*
 * Two composables build "+" rows that create a new category through a suspend callback and then
 * select the result. Each passes a fallback label, hint and add action to CategoryAddRow and calls
 * what it returns with invoke(). The add action runs creation in a coroutine scope tied to this
 * composition and reports the new id only when creation returns one.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import com.quamevio.bastion.R
import kotlinx.coroutines.launch

/** "+" row: creates a Category named from the search text in [newCategoryColor], then picks it. */
@Composable
private fun CategorySearchCreateRow(
    search: String,
    newCategoryColor: String,
    haptic: BastionHaptic,
    onSearchChange: (String) -> Unit,
    onCreate: suspend (name: String, color: String) -> String?,
    onPick: (String) -> Unit,
) {
    // Scope lives with this composition; a creation still running when the row leaves composition
    // is cancelled, so onPick is never reached.
    val scope = rememberCoroutineScope()
    // Same trim-and-cut rule as the add action below, e.g. "  Groceries list " gives "Grocerie".
    val name = search.trim().take(8)
    CategoryAddRow(
        addForDim = newCategoryColor,
        fallbackLabel = name.ifEmpty { stringResource(R.string.new_view_category) },
        add = {
            search.trim().take(8).takeIf { it.isNotEmpty() }?.let { n ->
                scope.launch {
                    // A null id means creation did not produce a category, and nothing is picked.
                    val id = onCreate(n, newCategoryColor)
                    if (id != null) {
                        onPick(id)
                    }
                }
                // Runs right after launching, before creation finishes; an empty or
                // whitespace-only search skips the whole block and leaves the field unchanged.
                onSearchChange("")
            }
        },
        haptic = haptic,
        hint = if (name.isNotEmpty()) {
            stringResource(R.string.new_view_category_hint_named, name)
        } else {
            stringResource(R.string.new_view_category_hint_empty)
        },
    ).invoke()
}

/** "+" row on the tool editor's secondary flow-tag strip. */
@Composable
private fun ToolCategoryFlowCreateRow(
    mainCategoryId: String?,
    onCreateCategory: suspend (name: String, color: String) -> String?,
    onAddSecondary: (String) -> Unit,
    haptic: BastionHaptic,
    mainColorToBeat: String,
    addForDim: String,
    opposite: String,
    secondaryIds: MutableState<Set<String>>,
) {
    val scope = rememberCoroutineScope()
    // This fixed localized string is used both as the row label and as the new category's name.
    val name = stringResource(R.string.new_view_category)
    CategoryAddRow(
        addForDim = addForDim,
        fallbackLabel = name,
        add = {
            val pick = categoryFlowColorForNewTag(mainCategoryId, mainColorToBeat, opposite)
            scope.launch {
                // The colour is chosen at click time from the current main category, so it tracks
                // later changes to it.
                val id = onCreateCategory(name, pick)
                if (id != null) {
                    onAddSecondary(id)
                    // Local set is extended only after the callback, and only when an id came
                    // back.
                    secondaryIds.value = secondaryIds.value + id
                }
            }
        },
        haptic = haptic,
        hint = stringResource(R.string.category_flow_create_hint),
    ).invoke()
}
