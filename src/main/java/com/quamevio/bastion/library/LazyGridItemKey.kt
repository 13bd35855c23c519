/*
 * Maps a grid index to an item key by applying the given key function to the document at that
 * index.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.library.LibraryViewModel.LibraryDoc

public class LazyGridItemKey(
    private val key: (Any) -> Any,
    private val items: List<LibraryDoc>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
