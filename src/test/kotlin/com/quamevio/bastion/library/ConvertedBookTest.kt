package com.quamevio.bastion.library

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.library.mobi.MobiFormatTest
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.ui.theme.BastionTheme
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvertedBookTest {
    @get:Rule(order = 0) val registered = readerHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ReaderHostActivity>()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var docId by mutableStateOf("")

    /** Hosts the reader as the nav host's `reader/{docId}?find=` route does. */
    private fun host(id: String) {
        val first = docId.isEmpty()
        docId = id
        if (first) compose.setContent { BastionTheme { key(docId) { DocumentReaderScreen(docId = docId, onBack = {}, initialFind = null) } } }
    }

    private fun shows(tag: String, text: String = "") = compose.settleUntil {
        compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().any { it.config.toString().contains(text) }
    }

    @After fun tearDown() = closeDatabase()

    @Test
    fun aTxtAndAMobiOpenThroughTheirEpubConversionWithTheFirstTimeNotice() {
        // Long enough that laying the book out takes a moment, while the notice shows.
        val lines = (1..4000).joinToString("\n\n") { "Line $it of the field notes, about the river." }
        addToLibrary(context, "t", "Notes", File(context.filesDir, "notes.txt").apply { writeText(lines) }, DocumentFormat.TXT)
        host("t")
        shows("reader_preparing", "only the first time")
        shows("reader_chapter_title", "1 of")

        val html = "<html><body><h1>Chapter One</h1>" + (1..3000).joinToString("") { "<p>Paragraph $it of the river.</p>" } + "</body></html>"
        addToLibrary(context, "m", "River", MobiFormatTest.writeMobi(File(context.filesDir, "river.mobi"), "River", html), DocumentFormat.MOBI)
        host("m")
        shows("reader_preparing", "only the first time")
        shows("reader_chapter_title", "Chapter One")
    }
}
