/*
 * Drives bookmarks and highlights in the EPUB reader on a two-chapter book, with open() building
 * and shelving it, launching the reader and waiting for chapter one. The bookmark test works only
 * through the screen. The highlight test reaches into the reader's page text to select a word and
 * tap the painted span, and reads the highlight table to confirm each step.
 */
package com.quamevio.bastion.library

import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.library.model.DocumentFormat
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h640dp")
class EpubMarksTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by open(). The highlight test needs it to find the reader's page view.
     */
    private lateinit var activity: MainActivity

    /**
     * Waits up to ten seconds for a node tagged [tag] whose semantics contain [text]. With the
     * empty default, any node with the tag ends the wait.
     */
    private fun waitFor(tag: String, text: String = "") = compose.waitUntil(10_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().any { it.config.toString().contains(text) }
    }

    private fun open(): File {
        val file = writeEpub(File(context.filesDir, "m.epub"), "Marks", listOf(
            "First" to "<p>The sky is grey.</p>",
            "Second" to "<p>The sea is calm.</p>",
        ))
        addToLibrary(context, "m", "Marks", file, DocumentFormat.EPUB)
        activity = compose.openFromLibrary("m")
        // Every test starts from chapter one, so later steps can move forward and back by a known
        // amount.
        waitFor("reader_chapter_title", "1 of 2")
        return file
    }

    @Test
    fun aBookmarkWithALabelIsListedLeadsBackAndIsDeleted() {
        open()
        compose.onNodeWithTag("reader_chapter_next").performClick()
        waitFor("reader_chapter_title", "2 of 2")
        // The bookmark is added on chapter two and the reader is then moved back, so going to it
        // later has a visible effect: the title must return to 2 of 2.
        compose.onNodeWithTag("reader_bookmark_add").performClick()
        compose.onNodeWithTag("reader_bookmark_label").performTextReplacement("Calm sea")
        compose.onNodeWithTag("reader_bookmark_save").performClick()
        compose.onNodeWithTag("reader_chapter_prev").performClick()
        waitFor("reader_chapter_title", "1 of 2")

        compose.onNodeWithTag("reader_bookmarks").performClick()
        waitFor("reader_bookmark_title", "Calm sea")
        compose.onNodeWithTag("reader_bookmark_go").performClick()
        waitFor("reader_chapter_title", "2 of 2")

        compose.onNodeWithTag("reader_bookmarks").performClick()
        waitFor("reader_bookmark_delete")
        compose.onNodeWithTag("reader_bookmark_delete").performClick()
        waitFor("reader_bookmarks_empty")
    }

    @Test
    fun aSelectionIsHighlightedRenamedAndRemoved() {
        open()
        val highlights = BastionDatabase.getInstance(context).highlightDao()
        val page = navigatorPage(activity)
        // The selection covers the three characters of "sky", from its first index to three past
        // it.
        val at = page.text.indexOf("sky")
        pickFromSelectionMenu(page, at, at + 3, item = 1)
        // Polls the table rather than reading it once, so the check holds whether the save lands
        // now or after the UI settles. single() then also requires exactly one row.
        compose.settleUntil { runBlocking { highlights.getForDocument("m") }.isNotEmpty() }
        val saved = runBlocking { highlights.getForDocument("m") }.single()
        assertEquals("LOCATOR" to "sky", saved.kind to saved.snippet)

        // The highlight is painted on the page; tapping it opens its sheet.
        fun tapHighlight() {
            // Waits until a ClickableSpan covers the highlight's first character, then fires its
            // onClick on the UI thread as a tap would.
            compose.settleUntil { (page.text as Spanned).getSpans(at, at + 1, ClickableSpan::class.java).isNotEmpty() }
            compose.runOnUiThread { (page.text as Spanned).getSpans(at, at + 1, ClickableSpan::class.java).first().onClick(page) }
            waitFor("reader_highlight")
        }
        tapHighlight()
        compose.onNodeWithTag("reader_highlight_name").performTextReplacement("Sky")
        compose.onNodeWithTag("reader_highlight_save").performClick()
        compose.settleUntil { runBlocking { highlights.getForDocument("m") }.single().note == "Sky" }

        tapHighlight()
        compose.onNodeWithTag("reader_highlight_remove").performClick()
        compose.settleUntil { runBlocking { highlights.getForDocument("m") }.isEmpty() }
        // Besides the empty table, no highlight sheet may be left on screen after removal.
        assertTrue(compose.onAllNodesWithTag("reader_highlight").fetchSemanticsNodes().isEmpty())
    }
}
