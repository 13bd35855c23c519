/*
 * Loads a document's content on the IO dispatcher, with openContent's second argument false, then
 * installs it in the model. The MOBI layout, start position and search texts are updated before
 * the content is published.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.library.mobi.MobiLayoutMigration
import com.quamevio.bastion.library.model.DocumentFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [DocumentReaderViewModel.openInOldReader]. */
class DocumentReaderViewModelOpenInOldReader(
    private val doc: DocumentEntity,
    private val model: DocumentReaderViewModel,
    private val at: Int?,
) {
    suspend operator fun invoke() {
        val content =
            withContext(Dispatchers.IO) {
                model.openContent(doc, false)
            }

        if (content is DocumentReaderViewModel.Content.Epub && doc.format == DocumentFormat.MOBI) {
            model.adoptMobiLayout(doc, content.book)
        }

        // A null position keeps whatever initial position the model already holds.
        if (at != null) model._initialPosition.value = at

        // Other content kinds leave the search texts untouched.
        if (content is DocumentReaderViewModel.Content.PlainText) {
            model.searchTexts = content.paragraphs
        } else if (content is DocumentReaderViewModel.Content.Epub) {
            model.searchTexts = MobiLayoutMigration.itemTexts(content.book)
        }

        model._content.value = content

        if (content is DocumentReaderViewModel.Content.PlainText || content is DocumentReaderViewModel.Content.Epub) {
            // Only plain text and EPUB notify text search, the same two kinds that received fresh
            // search texts above.
            model.textSearch.bookLoaded()
        }
    }
}
