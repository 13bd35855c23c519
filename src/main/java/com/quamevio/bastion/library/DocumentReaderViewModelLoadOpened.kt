/*
 * Opens the document's content for the reader's load step.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.DocumentEntity

/** The `opened` block of [DocumentReaderViewModel.load]. */
class DocumentReaderViewModelLoadOpened(
    private val model: DocumentReaderViewModel,
    private val doc: DocumentEntity,
) {
    /**
     * Passes false while OldReaderForTests.on is set, as openInOldReader always does.
     */
    suspend operator fun invoke(): DocumentReaderViewModel.Content = model.openContent(doc, !OldReaderForTests.on)
}
