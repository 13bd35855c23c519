/*
 * Opens a plain-text book and a MOBI book from the Library on a tall phone-sized screen. Each book
 * first shows the one-time preparing notice and then reaches its reader: the text book with a
 * numbered chapter title, and the MOBI with the heading from its HTML.
 */
package com.quamevio.bastion.library

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.library.mobi.MobiFormatTest
import com.quamevio.bastion.library.model.DocumentFormat
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConvertedBookTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Polls through settleUntil until some node tagged [tag] in the unmerged tree has [text]
     * anywhere in its semantics. With the empty default, any node carrying the tag ends the wait.
     */
    private fun shows(tag: String, text: String = "") = compose.settleUntil {
        compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().any { it.config.toString().contains(text) }
    }

    @Test
    fun aTxtAndAMobiOpenThroughTheirEpubConversionWithTheFirstTimeNotice() {
        // Long enough that laying the book out takes a moment, while the notice shows.
        val lines = (1..4000).joinToString("\n\n") { "Line $it of the field notes, about the river." }
        addToLibrary(context, "t", "Notes", File(context.filesDir, "notes.txt").apply { writeText(lines) }, DocumentFormat.TXT)
        // The MOBI body opens with an h1, and the later check expects that h1 as the chapter
        // title.
        val html = "<html><body><h1>Chapter One</h1>" + (1..3000).joinToString("") { "<p>Paragraph $it of the river.</p>" } + "</body></html>"
        addToLibrary(context, "m", "River", MobiFormatTest.writeMobi(File(context.filesDir, "river.mobi"), "River", html), DocumentFormat.MOBI)
        // The text book is opened with openFromLibrary, and the MOBI with openBook after returning
        // to the Library.
        compose.openFromLibrary("t")
        shows("reader_preparing", "only the first time")
        shows("reader_chapter_title", "1 of")

        compose.backToLibrary()
        compose.openBook("m")
        shows("reader_preparing", "only the first time")
        shows("reader_chapter_title", "Chapter One")
    }
}
