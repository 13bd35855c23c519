/*
 * Renders the card for the document at the given index by passing it to the supplied renderCard,
 * always with true as the second argument.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** One document card per item index. ViewModel-free, like [LibraryCategoryItem]. */
internal class LibraryDocItem(
    private val items: List<LibraryViewModel.LibraryDoc>,
    private val renderCard: @Composable (LibraryViewModel.LibraryDoc, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        renderCard(items[index], true)
    }
}
