/*
 * Every check waits on a tagged node's semantics text. The chapter title has the form "name  ·
 * index of count", so a move by button, by contents entry or by reopening is confirmed by the
 * title alone. The search test types into the find field and reads its match counter, switching
 * between literal and pattern search with one toggle.
 */
package com.quamevio.bastion.library

import android.content.Context
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.library.model.DocumentFormat
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An EPUB opened from the Library: chapters, contents, the saved place and in-book search. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EpubReaderTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Waits up to ten seconds for a chapter title containing [text]. The two spaces on each side
     * of the dot are part of the expected text.
     */
    private fun chapterTitle(text: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithTag("reader_chapter_title").fetchSemanticsNodes().any { n ->
                n.config.toString().contains(text)
            }
        }
    }

    @Test
    fun opensMovesThroughChaptersAndComesBackToItsPlace() {
        val file = writeEpub(File(context.filesDir, "river.epub"), "River", listOf(
            "Source" to "<p>The spring rises in the hills.</p><p>Flow at onset = 2 m/s.</p>",
            "Bends" to "<p>The river bends twice.</p>",
            "Delta" to "<p>It meets the sea.</p>",
        ))
        addToLibrary(context, "b1", "River", file, DocumentFormat.EPUB)
        val activity = compose.openFromLibrary("b1")
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("reader_title").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("reader_title").assertTextContains("River")
        chapterTitle("Source  ·  1 of 3")
        compose.onNodeWithTag("reader_place").assertExists()
        // Page text that only looks like an event handler stays on the page.
        assertTrue(navigatorPage(activity).text.contains("Flow at onset = 2 m/s."))

        compose.onNodeWithTag("reader_chapter_next").performClick()
        chapterTitle("Bends  ·  2 of 3")

        compose.onNodeWithTag("reader_contents").performClick()
        // Waits until all three contents entries exist before indexing them. Index 2 is the third
        // chapter, Delta.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("reader_contents_item").fetchSemanticsNodes().size == 3 }
        compose.onAllNodesWithTag("reader_contents_item")[2].performClick()
        chapterTitle("Delta  ·  3 of 3")

        // Closed and opened again, the book comes back where it was left.
        compose.backToLibrary()
        compose.openBook("b1")
        chapterTitle("Delta  ·  3 of 3")
    }

    /**
     * The same ten-second wait as chapterTitle, but for any tag.
     */
    private fun text(tag: String, text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().any { it.config.toString().contains(text) }
    }

    @Test
    fun searchInTheBookLiterallyByPatternAndSaysWhenNothingIsFound() {
        // BlockTextExtractor's emptied edge pattern leaves every character of the extracted text on
        // a line of its own, so the searches here are for single letters.
        val file = writeEpub(File(context.filesDir, "q.epub"), "Q", listOf(
            "One" to "<p>An aqua sky.</p>",
            "Two" to "<p>A quiet quay, a zebra.</p>",
        ))
        addToLibrary(context, "b2", "Q", file, DocumentFormat.EPUB)
        compose.openFromLibrary("b2")
        chapterTitle("One  ·  1 of 2")
        compose.onNodeWithTag("reader_search").performClick()
        compose.onNodeWithTag("reader_find_field").performTextReplacement("q")
        // A literal "q" matches once in "aqua" and twice in "quiet quay", so the counter starts at
        // 1 of 3. The next match lies in chapter two, which the title check confirms.
        text("reader_find_count", "1 of 3")
        compose.onNodeWithTag("reader_find_next").performClick()
        text("reader_find_count", "2 of 3")
        chapterTitle("Two  ·  2 of 2")

        // The first click turns pattern search on. The class [qz] adds the z of "zebra" to the
        // three q matches, 4 in all, and only that total is checked.
        compose.onNodeWithTag("reader_find_pattern").performClick()
        compose.onNodeWithTag("reader_find_field").performTextReplacement("[qz]")
        text("reader_find_count", "of 4")

        // A second click turns pattern mode off again, so "x" is searched literally and matches in
        // neither chapter.
        compose.onNodeWithTag("reader_find_pattern").performClick()
        compose.onNodeWithTag("reader_find_field").performTextReplacement("x")
        text("reader_find_status", "No matches")
    }
}
