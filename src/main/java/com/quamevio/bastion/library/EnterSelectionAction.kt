/*
 * Zero-argument callback that passes the captured document's id to the view model's
 * enterSelection.
 */
package com.quamevio.bastion.library

internal class EnterSelectionAction(private val viewModel: LibraryViewModel, private val libDoc: LibraryViewModel.LibraryDoc) : () -> Unit {
    override fun invoke() { viewModel.enterSelection(libDoc.document.id) }
}
