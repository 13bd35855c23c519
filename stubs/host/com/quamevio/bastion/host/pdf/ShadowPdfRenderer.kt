// Stand-in for Android's PDF engine behind android.graphics.pdf.PdfRenderer (native, absent under
// Robolectric, which has no shadow for it): Robolectric shadows of PdfRenderer and PdfRenderer.Page
// that hand on to Apache PDFBox for the page count and size, rendering into the Bitmap, the page
// text, text search and the page's links (the API 35 members the reader calls).
// Registered per test with @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class]).
package com.quamevio.bastion.host.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.content.PdfPageGotoLinkContent
import android.graphics.pdf.content.PdfPageLinkContent
import android.graphics.pdf.content.PdfPageTextContent
import android.graphics.pdf.models.PageMatchBounds
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer

    internal var document: PDDocument? = null
        private set

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        // PDFBox throws IOException for a file that is not a PDF, as PdfRenderer does.
        document = Loader.loadPDF(bytes)
    }

    /**
     * LoadParams, and the password it carries, are ignored here; the platform uses that password
     * to open a protected file.
     */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams) = __constructor__(input)

    @Implementation
    protected fun getPageCount(): Int = open().numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // No check is made that an earlier page was closed; the platform throws
        // IllegalStateException when a page is opened while another is still open.
        require(index in 0 until open().numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    /**
     * A second close, or a close with a page still open, goes through here; the platform throws
     * IllegalStateException for both.
     */
    @Implementation
    protected fun close() {
        document?.close()
        document = null
    }

    @Implementation
    protected fun finalize() {
    }

    internal fun open(): PDDocument = document ?: throw IllegalStateException("Already closed")
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(outer: PdfRenderer, index: Int) {
        renderer = Shadow.extract(outer)
        this.index = index
    }

    private val page get() = renderer.open().getPage(index)

    @Implementation
    protected fun getIndex(): Int = index

    /** Width in points. */
    @Implementation
    protected fun getWidth(): Int = page.cropBox.width.toInt()

    /** Height in points. */
    @Implementation
    protected fun getHeight(): Int = page.cropBox.height.toInt()

    /** Draws the page scaled to fill [destination] (the transform and clip are not used). */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // renderMode and the bitmap's config go unchecked here; the platform throws
        // IllegalArgumentException for a mode other than display or print, or for a bitmap that is
        // not ARGB_8888.
        val box = page.cropBox
        val scale = minOf(destination.width / box.width, destination.height / box.height)
        val image = PDFRenderer(renderer.open()).renderImage(index, scale)
        val w = minOf(image.width, destination.width)
        val h = minOf(image.height, destination.height)
        val pixels = image.getRGB(0, 0, w, h, null, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun getTextContents(): List<PdfPageTextContent> {
        val text = Glyphs(renderer.open(), index).text
        return if (text.isBlank()) emptyList() else listOf(PdfPageTextContent(text))
    }

    /** Case-insensitive matches of [query], each with one box per line it covers, in page points (y down). */
    @Implementation
    protected fun searchText(query: String): List<PageMatchBounds> {
        if (query.isEmpty()) return emptyList()
        val glyphs = Glyphs(renderer.open(), index)
        val haystack = glyphs.text.lowercase()
        val needle = query.lowercase()
        val out = mutableListOf<PageMatchBounds>()
        var at = haystack.indexOf(needle)
        while (at >= 0) {
            out += PageMatchBounds(glyphs.boxes(at, at + needle.length), at)
            at = haystack.indexOf(needle, at + needle.length)
        }
        return out
    }

    /** Links to pages of this document. */
    @Implementation
    protected fun getGotoLinks(): List<PdfPageGotoLinkContent> = links().mapNotNull { (rect, link) ->
        val dest = (link.action as? PDActionGoTo)?.destination ?: link.destination
        val target = (dest as? PDPageDestination)?.retrievePageNumber()?.takeIf { it >= 0 } ?: return@mapNotNull null
        PdfPageGotoLinkContent(listOf(rect), PdfPageGotoLinkContent.Destination(target, 0f, 0f, 1f))
    }

    /** Links to web addresses. */
    @Implementation
    protected fun getLinkContents(): List<PdfPageLinkContent> = links().mapNotNull { (rect, link) ->
        val uri = (link.action as? PDActionURI)?.uri ?: return@mapNotNull null
        PdfPageLinkContent(listOf(rect), Uri.parse(uri))
    }

    private fun links(): List<Pair<RectF, PDAnnotationLink>> {
        val height = page.cropBox.height
        return page.annotations.filterIsInstance<PDAnnotationLink>().map { link ->
            val r = link.rectangle
            RectF(r.lowerLeftX, height - r.upperRightY, r.upperRightX, height - r.lowerLeftY) to link
        }
    }

    /**
     * Closing a page does nothing here, so the page stays usable; on the platform a closed page
     * throws IllegalStateException on later calls.
     */
    @Implementation
    protected fun close() {
    }

    @Implementation
    protected fun finalize() {
    }

    /** A page's text with the box of every character. */
    private class Glyphs(document: PDDocument, index: Int) : PDFTextStripper() {
        private val builder = StringBuilder()
        private val positions = mutableListOf<TextPosition?>()
        val text: String

        init {
            startPage = index + 1
            endPage = index + 1
            getText(document)
            text = builder.toString()
        }

        override fun writeString(string: String, textPositions: List<TextPosition>) {
            if (builder.isNotEmpty() && builder.last() != '\n') add(" ", null)
            textPositions.forEach { p -> add(p.unicode, p) }
        }

        override fun writeLineSeparator() = add("\n", null)
        override fun writeWordSeparator() = add(" ", null)

        private fun add(s: String, p: TextPosition?) {
            builder.append(s)
            repeat(s.length) { positions += p }
        }

        /** The boxes of characters [from] until [to], one per run on the same line. */
        fun boxes(from: Int, to: Int): List<RectF> {
            val out = mutableListOf<RectF>()
            for (p in positions.subList(from, to).filterNotNull()) {
                val r = RectF(p.xDirAdj, p.yDirAdj - p.heightDir, p.xDirAdj + p.widthDirAdj, p.yDirAdj)
                val last = out.lastOrNull()
                if (last != null && kotlin.math.abs(last.bottom - r.bottom) < 1f) last.union(r) else out += r
            }
            return out
        }
    }
}
