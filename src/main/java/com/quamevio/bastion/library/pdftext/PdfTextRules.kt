/*
 * Reads a PDF's text layer into one string under page, time and length caps. It first probes
 * sample pages so that a book with no text is reported as NoText without a full pass. Each page
 * read goes through safely, which turns a failing page into null but rethrows cancellation. The
 * object also picks which documents a pass visits and renders a pass's counts as a line for the
 * user.
 */
package com.quamevio.bastion.library.pdftext

import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.library.pdfsearch.PdfSearchRules
import com.quamevio.bastion.library.pdfsearch.PdfTextSource
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Rules for reading a PDF's text layer so that it can be made searchable.
 */
object PdfTextRules {

    const val PAGE_CAP = 3000
    const val BOOK_TIME_MS = 180_000L

    /**
     * Reads one book's text layer, capped by page count, elapsed time and length.
     */
    suspend fun read(
        src: PdfTextSource,
        clock: () -> Long = System::currentTimeMillis,
        maxChars: Int = 2_000_000,
    ): Read {
        val startedAt = clock()
        val count = src.pageCount

        // Only the pages returned by textSamplePages are probed, and a probe that throws counts as
        // a page without text.
        val hasAnyText = PdfSearchRules.textSamplePages(0, count, PdfSearchRules.NO_TEXT_PAGE_BUDGET)
            .any { p ->
                coroutineContext.ensureActive()
                safely { src.pageHasText(p.toInt()) } == true
            }
        if (!hasAnyText) return Read.NoText

        val acc = StringBuilder()
        var pages = 0
        var capped = false
        for (p in 0 until count) {
            coroutineContext.ensureActive()
            // The caps are checked before each page is read, so the page that crosses maxChars is
            // still appended. For example, with maxChars 10 and 8 characters held, a 5-character
            // page brings the total to 15, and the trimming below then cuts it back.
            if (pages >= PAGE_CAP || (clock() - startedAt) > BOOK_TIME_MS ||
                acc.length >= maxChars
            ) {
                capped = true
                break
            }
            // A page whose read throws is treated as empty but is still counted in pages.
            val text = safely { src.pageText(p) }.orEmpty()
            if (text.isNotBlank()) {
                // Blank pages add no separator, so the double newline only ever joins pages that
                // have text.
                if (acc.isNotEmpty()) acc.append("\n\n")
                acc.append(text)
            }
            pages++
        }

        val joined = if (acc.length > maxChars) acc.substring(0, maxChars) else acc.toString()
        // cut is true either when the loop stopped early or when the text was trimmed.
        val cut = capped || acc.length > maxChars
        return if (joined.isBlank()) Read.NoText else Read.Text(joined, pages, cut)
    }

    private inline fun <T> safely(block: () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    /** One pass's outcome. */
    data class Summary(
        val searchable: Int,
        val noText: Int,
        val unreadable: Int,
        val cancelled: Boolean,
    )

    /** Renders a [Summary] as the plain line the user reads. */
    fun summaryLine(s: Summary): String {
        val parts = buildList {
            add("${s.searchable} made searchable")
            // The verb follows the count, giving a line such as "Stopped: 3 made searchable, 1 has
            // no text (scanned)."
            if (s.noText > 0) add("${s.noText} ${if (s.noText == 1) "has" else "have"} no text (scanned)")
            if (s.unreadable > 0) add("${s.unreadable} couldn't be read")
        }
        return (if (s.cancelled) "Stopped: " else "") + parts.joinToString(", ") + "."
    }

    /**
     * Keeps available PDFs whose md5 is not already known to have no text. When autoSince is
     * non-null, it also keeps only those imported at or after that time.
     */
    fun candidates(
        pdfs: List<DocumentEntity>,
        noTextMd5s: Set<String>,
        autoSince: Long?,
    ): List<DocumentEntity> =
        pdfs.filter { d ->
            d.md5 !in noTextMd5s &&
                d.available &&
                (autoSince == null || d.importedAt >= autoSince)
        }

    /** What happened when one book's text was read. */
    sealed interface Read {
        data class Text(
            val text: String,
            val pages: Int,
            val cut: Boolean,
        ) : Read
        data object NoText : Read
    }
}
