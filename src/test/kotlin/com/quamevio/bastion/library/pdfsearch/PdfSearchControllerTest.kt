package com.quamevio.bastion.library.pdfsearch

import com.quamevio.bastion.host.pdf.ShadowPdfRenderer
import com.quamevio.bastion.host.pdf.ShadowPdfRendererPage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class PdfSearchControllerTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A PDF whose pages hold [texts]; a null page has no text layer. */
    private fun pdf(vararg texts: String?): File = tmp.newFile("b${texts.size}.pdf").also { f ->
        PDDocument().use { doc ->
            for (t in texts) {
                val page = PDPage().also(doc::addPage)
                if (t != null) PDPageContentStream(doc, page).use { s ->
                    s.beginText(); s.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f)
                    s.newLineAtOffset(72f, 700f); s.showText(t); s.endText()
                }
            }
            doc.save(f)
        }
    }

    private fun search(file: File, query: String): Pair<PdfSearchState, List<Int>> = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val jumps = mutableListOf<Int>()
        val controller = PdfSearchController(scope, { PdfTextSources.open(file) }, { jumps += it })
        controller.openWith(query, 0)
        val done = withTimeout(10_000) { controller.state.first { !it.running && (it.searched > 0 || it.noText) } }
        scope.cancel()
        done to jumps
    }

    @Test
    fun findsAWordOnALaterPageAndJumpsThere() {
        val (state, jumps) = search(pdf("Nothing here", "Still nothing", "The river bends"), "RIVER")
        assertEquals(1, state.matches.size)
        assertEquals(2, state.currentMatch!!.page)
        assertEquals(listOf(2), jumps)
        assertTrue(state.currentMatch!!.rects.single().left > 0f)
    }

    @Test
    fun aPdfWithoutTextSaysSo() {
        val (state, jumps) = search(pdf(null, null), "river")
        assertTrue(state.noText)
        assertEquals("This book has no searchable text", PdfSearchRules.statusLine(state))
        assertTrue(jumps.isEmpty())
    }
}
