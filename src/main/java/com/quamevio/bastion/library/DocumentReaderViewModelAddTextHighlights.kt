/*
 * Saves a list of highlight rows through the model's highlight DAO.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.HighlightEntity

/** [DocumentReaderViewModel.addTextHighlights]'s body. */
class DocumentReaderViewModelAddTextHighlights(
    private val rows: List<HighlightEntity>,
    private val model: DocumentReaderViewModel,
) {
    suspend operator fun invoke() {
        // One upsert per row, each finishing before the next; an empty list writes nothing.
        rows.forEach { model.highlightDao.upsert(it) }
    }
}
