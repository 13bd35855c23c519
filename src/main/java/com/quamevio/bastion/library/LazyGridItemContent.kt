/*
 * Draws one grid tile for the document at an index, wiring its open, long-press and toggle
 * callbacks to the opener and the view model.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quamevio.bastion.library.LibraryViewModel.LibraryDoc

public class LazyGridItemContent(
    private val items: List<LibraryDoc>,
    private val openDoc: (LibraryDoc) -> Unit,
    private val viewModel: LibraryViewModel,
    private val state: State<LibraryViewModel.UiState>,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val doc = items[index]
    DocumentTile(
      item = doc,
      selectionMode = state.value.selectionMode,
      selected = doc.document.id in state.value.selectedDocIds,
      onOpen = remember(openDoc, doc) { OpenDocAction(openDoc, doc) },
      onLongPress = remember(viewModel, doc) { EnterSelectionAction(viewModel, doc) },
      onToggle = remember(viewModel, doc) { ToggleSelectedAction(viewModel, doc) },
    )
  }
}
