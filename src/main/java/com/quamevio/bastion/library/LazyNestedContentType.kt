/*
 * Maps a nested-list index to a content type by handing the document at that index to the given
 * function.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.library.LibraryViewModel.LibraryDoc

public class LazyNestedContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<LibraryDoc>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
