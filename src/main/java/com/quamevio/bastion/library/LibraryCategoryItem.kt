/*
 * Renders one category chip for the list index it is given, looking up the category in items; the
 * chip is selected when the current filter is a category filter with this category's id, and
 * tapping it calls the view model.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.tools.swatchColor

/** One tappable category chip per item index. */
internal class LibraryCategoryItem(
    private val items: List<CategoryEntity>,
    private val viewModel: LibraryViewModel,
    private val state: State<LibraryViewModel.UiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        // Keyed on viewModel and cat, so the click lambda is rebuilt only when either changes and
        // stays the same object across recompositions.
        val action = remember(viewModel, cat) { { viewModel.onCategoryClick(cat) } }
        CategoryChip(
            name = cat.name,
            color = swatchColor(cat.colorToken),
            selected = (state.value.selectedFilter as? LibraryViewModel.CategoryFilter.Of)?.id == cat.id,
            onClick = action
        )
    }
}
