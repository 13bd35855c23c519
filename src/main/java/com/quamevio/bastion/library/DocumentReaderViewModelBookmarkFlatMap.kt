/*
 * Turns the current document into the flow of its bookmarks, read from the model's bookmark DAO by
 * document id.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.DocumentEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** The `flatMapLatest` transform giving the bookmarks of the current document. */
class DocumentReaderViewModelBookmarkFlatMap(
    private val model: DocumentReaderViewModel,
) {
    /**
     * With no document, a single empty list is emitted, so collectors still receive a value.
     */
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        doc: DocumentEntity?,
    ) = collector.emitAll(
        doc?.let { model.bookmarkDao.observeForDocument(it.id) } ?: flowOf(emptyList()),
    )
}
