package com.quamevio.bastion.library

import com.quamevio.bastion.library.pdfsearch.NormRect
import com.quamevio.bastion.library.pdfsearch.PdfSearchRules
import com.quamevio.bastion.library.readium.AloudText
import com.quamevio.bastion.pdfium.PdfiumDocument
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [AloudText] for a PDF: each page's text, put into reading order, is read out
 * page by page as spoken sentences ([PdfSpeech]). Each sentence carries the
 * boxes it was drawn in, so the text being voiced can be marked on the page.
 */
class PdfAloudText(
    private val doc: () -> PdfiumDocument?,
    private val pageCount: () -> Int,
    private val currentPage: () -> Int,
    private val turnTo: (Int) -> Unit,
    private val mark: (PdfAloudMark?) -> Unit,
    /** What reading-order repair skips — read live for every page. */
    private val skips: () -> PdfReadingOrder.Skips = { PdfReadingOrder.Skips() },
) : AloudText {

    data class Place(val page: Int, val rects: List<NormRect>, val note: String? = null, val ranges: List<IntRange> = emptyList())

    /** Where to begin: which page, and which character on it. */
    data class Start(val page: Int, val char: Int)

    /** Each page's repeating heading key, or null when there is none or the
     *  page can't be read; nulls are measured again on the next ask. */
    private val headings = HashMap<Int, String?>()

    private fun headingOf(d: PdfiumDocument, page: Int): String? =
        headings.getOrPut(page) {
            runCatching {
                PdfReadingOrder.headingKey(PdfReadingOrder.words(d.text(page), d.runs(page)))
            }.getOrNull()
        }

    /** Letters on each measured page — what [littleText] compares. */
    private val letters = HashMap<Int, Int>()

    // Unlike headings, a page whose text can't be read is cached as 0 letters and is not measured
    // again.
    private fun lettersOf(d: PdfiumDocument, page: Int): Int =
        letters[page] ?: runCatching { d.text(page).count { c -> c.isLetter() } }
            .getOrDefault(0).also { letters[page] = it }

    private fun littleText(d: PdfiumDocument, page: Int): String? {
        val here = d.pageCount
        // Only neighbours within three pages that have at least 200 letters count, so near-empty
        // pages such as covers or plates don't pull the comparison down.
        val around = (page - 3..page + 3).filter { it != page && it in 0 until here }.map { lettersOf(d, it) }.filter { it >= 200 }
        if (around.size < 2) return null
        // The upper median of the neighbours. For example, neighbours of 300, 800 and 1000 letters
        // give 800.
        val before = around.sorted()[around.size / 2]
        val after = lettersOf(d, page)
        // With that median of 800, a page of 150 letters is flagged because 150 × 4 = 600 < 800,
        // while one of 200 letters is not.
        if (after * 4 < before) return "page ${page + 1} has little readable text"
        return null
    }

    override val language: Locale? = null

    private var turnedTo = -1

    override suspend fun open(from: Any?): AloudText.Feed? {
        val pdf = doc() ?: return null
        val place = from as? Place
        val startPage = when {
            place != null -> place.page
            from is Start -> from.page
            else -> currentPage()
        }
        var page = startPage
        // The follow gate starts from wherever the reader is at open.
        turnedTo = currentPage()
        return object : AloudText.Feed {
            override suspend fun next(): List<AloudText.Piece>? {
                while (page < pageCount()) {
                    // The page advances before it is read, so an empty or failing page is never
                    // tried twice.
                    val p = page++
                    // Pages from the starting one on; a page with nothing to
                    // read is passed over.
                    val sentences = withContext(Dispatchers.IO) { sentencesOf(pdf, p) }
                    if (sentences.isNotEmpty()) return sentences
                }
                return null
            }
        }
    }

    private fun sentencesOf(d: PdfiumDocument, page: Int): List<AloudText.Piece> {
        val pageText = runCatching { d.text(page) }.getOrDefault("")
        if (pageText.isBlank()) return emptyList()
        // Reading-order repair. On failure it falls back to pdfium's own order,
        // never to nothing, so the page is still read.
        val reading = runCatching {
            val words = PdfReadingOrder.words(pageText, d.runs(page))
            // Repeating headings are compared across four pages either side.
            val nearby = (page - 4..page + 4).filter { it != page && it in 0 until d.pageCount }
            PdfReadingOrder.read(pageText, words, nearby.mapNotNull { headingOf(d, it) }, skips())
        }.getOrElse {
            // Each character maps to itself, which keeps pdfium's order.
            PdfReadingOrder.Reading(pageText, IntArray(pageText.length) { it }, false)
        }
        val note = littleText(d, page)
        return PdfSpeech.sentences(reading.text).mapNotNull { sentence ->
            val ranges = reading.ranges(sentence.start, sentence.end)
            if (ranges.isEmpty()) return@mapNotNull null // no readable region for this sentence
            // Highlight from the ranges themselves, never from the sentence's
            // covering span. A single range is read in one call; scattered
            // ones take each range's own boxes.
            val boxes = if (ranges.size == 1)
                // IntRange is inclusive, so 10..14 is 5 characters.
                d.rangeBoxes(page, ranges[0].first, ranges[0].last - ranges[0].first + 1)
            else d.rangesBoxes(page, ranges).flatten()
            val rects = boxes.mapNotNull { b -> PdfSearchRules.normalize(b[0], b[1], b[2], b[3], 1, 1) }
            AloudText.Piece(sentence.spoken, Place(page, PdfSearchRules.mergeLines(rects), note, ranges))
        }
    }

    // The piece's own note, such as a page with little readable text.
    override fun note(piece: AloudText.Piece): String? = (piece.place as? Place)?.note

    /** Bounded: a malformed document with a page count but no text stops rather
     *  than looping forever. */
    override suspend fun startIndex(from: Any?, pieceAt: suspend (Int) -> AloudText.Piece?): Int {
        val start = from as? Start ?: return 0
        var lastBefore = -1
        for (index in 0 until 5000) {
            // A null piece means the feed has ended.
            val region = (pieceAt(index)?.place as? Place) ?: return maxOf(lastBefore, 0)
            when {
                // Once a later page is reached, the fallback is used if one was found, otherwise
                // this first piece of the later page.
                region.page > start.page -> return if (lastBefore >= 0) lastBefore else index
                region.page == start.page && region.ranges.any { start.char in it.first..it.last } -> return index
                // This remembers the first piece on the start page that begins after the
                // character. It is the fallback when no piece contains that character.
                region.page == start.page && lastBefore < 0 && region.ranges.any { it.first > start.char } -> lastBefore = index
            }
        }
        return maxOf(lastBefore, 0)
    }

    override suspend fun show(piece: AloudText.Piece, follow: Boolean, force: Boolean): AloudText.Follow {
        val region = piece.place as Place
        mark(PdfAloudMark(region.page, region.rects))
        // The follow gate: auto-turn only as long as the reader stays where
        // playback's page put them.
        val page = currentPage()
        return when {
            // The reader is already on this page, so they count as following from here.
            page == region.page -> { turnedTo = page; AloudText.Follow.SHOWN }
            // Force turns the page even when the reader has moved away.
            force || (follow && page == turnedTo) -> { turnTo(region.page); turnedTo = region.page; AloudText.Follow.MOVED }
            else -> AloudText.Follow.AWAY
        }
    }

    override fun unmark() = mark(null)

    /** The page currently open. */
    override fun here(): Any? = currentPage()
}
