package com.quamevio.bastion.library

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.host.pdf.ShadowPdfRenderer
import com.quamevio.bastion.host.pdf.ShadowPdfRendererPage
import com.quamevio.bastion.library.model.DocumentFormat
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h640dp", shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class PdfReaderTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun shows(tag: String, text: String = "") = compose.settleUntil {
        compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().any { it.config.toString().contains(text) }
    }

    @Test
    fun pagesRenderGoToPageAndBackZoomAndFollowALink() {
        val file = writePdf(File(context.filesDir, "p.pdf"), "Contents", "Middle", "The river", linkTo = 2)
        addToLibrary(context, "p", "Pages", file, DocumentFormat.PDF)
        compose.openFromLibrary("p")
        shows("pdf_page_label", "Page 1 of 3")
        compose.settleUntil { compose.onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithTag("pdf_page_label").performClick()
        compose.onNodeWithTag("pdf_goto_field").performTextReplacement("2")
        compose.onNodeWithTag("pdf_goto_go").performClick()
        shows("pdf_page_label", "Page 2 of 3")
        compose.onNodeWithTag("pdf_way_back").performClick()
        shows("pdf_page_label", "Page 1 of 3")

        // A double tap zooms the page in (2.5 times as wide on screen) and another one back out.
        val page = compose.onNodeWithContentDescription("Page 1")
        fun shownWidth() = page.fetchSemanticsNode().layoutInfo.coordinates.let { c ->
            c.localToRoot(Offset(c.size.width.toFloat(), 0f)).x - c.localToRoot(Offset.Zero).x
        }
        val before = shownWidth()
        page.performTouchInput { doubleClick(center) }
        compose.settleUntil { shownWidth() > before * 2f }
        page.performTouchInput { doubleClick(center) }
        compose.settleUntil { shownWidth() == before }

        // The link covers the top-left part of the first page.
        page.performTouchInput { click(Offset(width * 0.2f, height * 0.1f)) }
        // A single tap waits out the double-tap time before it counts.
        compose.mainClock.advanceTimeBy(500)
        shows("pdf_page_label", "Page 3 of 3")
        compose.settleUntil { compose.onAllNodesWithText("‹ Back to page 1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun searchFindsAWordOnALaterPageAndAPdfWithoutTextSaysSo() {
        addToLibrary(context, "s", "Search", writePdf(File(context.filesDir, "s.pdf"), "Nothing", "Still nothing", "The river bends"), DocumentFormat.PDF)
        addToLibrary(context, "n", "Scans", writePdf(File(context.filesDir, "n.pdf"), null, null), DocumentFormat.PDF)
        compose.openFromLibrary("s")
        shows("pdf_page_label", "Page 1 of 3")
        compose.onNodeWithTag("reader_search").performClick()
        compose.onNodeWithTag("pdf_search_field").performTextReplacement("river")
        shows("pdf_search_count", "1 of 1")
        compose.onNodeWithTag("pdf_search_close").performClick()
        shows("pdf_page_label", "Page 3 of 3")
        assertTrue(compose.onAllNodesWithTag("pdf_search_overlay_2").fetchSemanticsNodes().isEmpty())

        compose.backToLibrary()
        compose.openBook("n")
        shows("reader_search_no_text")
        compose.onNodeWithTag("reader_search_no_text").performClick()
        shows("pdf_search_status", "This book has no searchable text")
    }
}
