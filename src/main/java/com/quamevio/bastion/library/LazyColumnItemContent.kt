/*
 * Renders the list row at an index by passing the document found there, along with the compact
 * flag fixed at construction, to the card renderer.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quamevio.bastion.library.LibraryViewModel.LibraryDoc

public class LazyColumnItemContent(
    private val items: List<LibraryDoc>,
    private val renderCard: @Composable (LibraryDoc, Boolean) -> Unit,
    private val compact: Boolean,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    renderCard(items[index], compact)
  }
}
