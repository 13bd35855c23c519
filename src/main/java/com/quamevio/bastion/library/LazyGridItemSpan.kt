/*
 * Gives each grid cell its span by looking up the document at the index and passing it, together
 * with the span scope, to the given span function.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.quamevio.bastion.library.LibraryViewModel.LibraryDoc

public class LazyGridItemSpan(
    private val span: (LazyGridItemSpanScope, LibraryDoc) -> GridItemSpan,
    private val items: List<LibraryDoc>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  public override fun invoke(lazyGridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(lazyGridItemSpanScope, items[index])
}
