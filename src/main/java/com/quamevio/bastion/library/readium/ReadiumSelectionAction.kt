/*
 * Runs the chosen text-selection menu action on the EPUB navigator's current selection, then
 * always clears the selection and finishes the action mode. When there is no selection, or its
 * text is blank, only that cleanup happens.
 */
package com.quamevio.bastion.library.readium

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.ActionMode
import android.view.MenuItem
import android.widget.Toast
import org.readium.r2.navigator.epub.EpubNavigatorFragment

internal suspend fun handleSelectionAction(
    fragment: EpubNavigatorFragment,
    item: MenuItem,
    book: ReadiumBook,
    appContext: Context,
    mode: ActionMode,
) {
    val selection = fragment.currentSelection()
    val text = selection?.locator?.text?.highlight
    if (selection != null && !text.isNullOrBlank()) {
        // Menu item ids: 1 highlight, 2 copy, 3 search, 4 read aloud.
        when (item.itemId) {
            1 -> {
                // The highlight is stored from the book's own resolved selection locator,
                // serialized as JSON, along with its chapter and text.
                val source = book.selectionWhere(selection.locator.trimmedText())
                book.onHighlight(
                    source.toJSON().toString(),
                    book.chapterOf(source.href),
                    source.text.highlight.orEmpty(),
                )
            }
            // Search text is trimmed, whitespace runs collapse to single spaces, and the result is
            // capped at 100 characters, so "  a\n  b " becomes "a b".
            3 -> book.search.openWith(
                text.trim()
                    .replace(Regex("\\s+"), " ")
                    .take(100),
            )
            2 -> {
                val clipboard =
                    appContext.getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(ClipData.newPlainText("text", text))
                Toast.makeText(appContext, "Copied", Toast.LENGTH_SHORT).show()
            }
            4 -> book.readAloud.startAt(selection.locator)
            else -> {}
        }
    }
    fragment.clearSelection()
    mode.finish()
}
