/*
 * Renders one list row as a category chip, showing the category's name and swatch colour. The chip
 * is marked selected only when the current filter is an Of filter holding the same id. Its click
 * runs a remembered action that selects that category; index must be within items or the lookup
 * throws.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quamevio.bastion.library.CategoryChip

import com.quamevio.bastion.database.CategoryEntity

class CategoryItemContent(
    private val items: List<CategoryEntity>,
    private val viewModel: ToolsViewModel,
    private val selectedFilter: State<ToolsViewModel.CategoryFilter>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope, index: Int
    ) {
        val cat = items[index]
        // remember is keyed on viewModel and cat, so the chip gets a new action object only when
        // either of them changes.
        CategoryChip(
            cat.name,
            swatchColor(cat.colorToken),
            (selectedFilter.value as? ToolsViewModel.CategoryFilter.Of)?.id == cat.id,
            remember(viewModel, cat) { CategorySelectAction(viewModel, cat) }
        )
    }
}
