/*
 * Zero-argument callback that toggles the captured document's id through the view model's
 * toggleSelected.
 */
package com.quamevio.bastion.library

internal class ToggleSelectedAction(private val viewModel: LibraryViewModel, private val libDoc: LibraryViewModel.LibraryDoc) : () -> Unit {
    override fun invoke() { viewModel.toggleSelected(libDoc.document.id) }
}
