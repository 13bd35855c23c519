/*
 * Zero-argument callback that forwards the captured library document to the supplied openDoc
 * function.
 */
package com.quamevio.bastion.library

internal class OpenDocAction(private val openDoc: (LibraryViewModel.LibraryDoc) -> Unit, private val libDoc: LibraryViewModel.LibraryDoc) : () -> Unit {
    override fun invoke() { openDoc(libDoc) }
}
