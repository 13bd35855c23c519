package com.quamevio.bastion.library.pdftext

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.host.pdf.ShadowPdfRenderer
import com.quamevio.bastion.host.pdf.ShadowPdfRendererPage
import com.quamevio.bastion.library.addToLibrary
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.library.writePdf
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Library's "Make PDFs searchable" and "Remove extracted PDF text", from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class PdfTextIndexerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun importMenu(item: String) {
        compose.onNodeWithContentDescription("Import").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun makingPdfsSearchableLetsTheLibraryFindTheirWordsAndRemovingTakesThemOut() {
        val docs = BastionDatabase.getInstance(context).documentDao()
        addToLibrary(context, "p", "Rivers", writePdf(File(context.filesDir, "p.pdf"), "Contents", "The estuary widens"), DocumentFormat.PDF)
        addToLibrary(context, "s", "Scan", writePdf(File(context.filesDir, "s.pdf"), null), DocumentFormat.PDF)
        skipTour()
        compose.startApp()
        importMenu("Make PDFs searchable…")
        compose.onNodeWithText("2 PDFs have no searchable text yet", substring = true, useUnmergedTree = true).assertExists()
        compose.onNodeWithText("OK").performClick()
        until { compose.onAllNodesWithText("1 made searchable, 1 has no text (scanned).").fetchSemanticsNodes().isNotEmpty() }
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        assertEquals(setOf("md5-s"), prefs.getStringSet(PdfTextIndexer.KEY_NO_TEXT, null))

        compose.onNodeWithTag("library_search_field").performTextInput("estuary")
        until { compose.onAllNodesWithTag("snippet_p", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

        importMenu("Remove extracted PDF text…")
        compose.onNodeWithText("OK").performClick()
        until { compose.onAllNodesWithText("Removed the text of 1 PDF.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(emptyList<String>(), runBlocking { docs.searchFts("estuary") })
    }
}
