package com.quamevio.bastion.library

import com.quamevio.bastion.pdfium.PdfTextRun
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Reconstructs reading order for PDF pages whose text Pdfium hands back in stacking
 * order rather than reading order.
 *
 * Words are grouped into text lines. When a clear gutter splits the lines into two
 * columns, each line is cut at the gutter and the parts are regrouped into vertical
 * bands; within a band the left column is read before the right one. Full-width lines
 * stay in their vertical position. Pages where the structure does not resolve safely
 * are left in their stored order.
 *
 * Coordinates are normalized to page size (0..1, y down).
 */
object PdfReadingOrder {

    /** Characters a run may carry at its end that the page text does not need to match. */
    private const val BREAKS = ""

    /** How far a word must reach past the gutter on both sides to count as crossing it. */
    private const val SPILL = 0.012f

    /**
     * A word with its bounding box in normalized page coordinates (0..1, y down) and
     * the [start, end) character range it occupies in the page text (end exclusive).
     */
    data class Word(
        val text: String,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val start: Int,
        val end: Int
    ) {
        val height: Float get() = bottom - top
    }

    /**
     * Turns [runs] into words located in [pageText].
     *
     * Pdfium can emit one word as several runs. A run is joined onto the word before it
     * when both overlap vertically and the page text between them is empty, or holds only
     * line breaks while the gap between the runs is under 0.4 of the glyph height.
     */
    fun words(pageText: String, runs: List<PdfTextRun>): List<Word> {
        val out = ArrayList<Word>()
        var cursor = 0
        for (run in runs) {
            val text = run.text.trim()
            if (text.isEmpty()) continue
            // Anchor the run on the page text from the cursor on; a match more than 40
            // characters ahead is not taken.
            var at = pageText.indexOf(text, cursor)
            var end = if (at >= 0) at + text.length else -1
            if (at < 0 || at - cursor > 40) {
                val core = text.trimEnd { it in BREAKS }
                at = if (core.isEmpty()) -1 else pageText.indexOf(core, cursor)
                if (at < 0 || at - cursor > 40) continue
                end = at + core.length
            }
            while (end < pageText.length && pageText[end] in BREAKS) end++
            val previous = out.lastOrNull()
            val sameLine = previous != null && min(previous.bottom, run.bottom) -
                max(previous.top, run.top) > 0f
            // The page text between the previous word and this run; a single space when
            // the run does not lie after the previous word.
            val breakBetween = if (previous != null && at >= previous.end) pageText.substring(previous.end, at)
                else " "
            // The glyph height the gap is measured in: the smaller of the two heights, or the
            // previous word's when the run has no letters or digits.
            val scale = previous?.let {
                if (text.any(Char::isLetterOrDigit)) min(it.height, run.bottom - run.top)
                    else it.height
            } ?: 0f
            val close = previous != null && run.left - previous.right < scale * 0.4f
            if (previous != null && sameLine && (breakBetween.isEmpty() ||
                    (close && breakBetween.all { it == '\r' || it == '\n' }))
            ) {
                out[out.lastIndex] = previous.copy(
                    text = previous.text + text,
                    left = min(previous.left, run.left),
                    top = min(previous.top, run.top),
                    right = max(previous.right, run.right),
                    bottom = max(previous.bottom, run.bottom),
                    end = end
                )
            } else {
                out.add(
                    Word(text, run.left, run.top, run.right, run.bottom, at, end)
                )
            }
            cursor = end
        }
        return out
    }

    /** Which kinds of incidental lines read() leaves out. */
    data class Skips(val headings: Boolean = true, val captions: Boolean = true)

    /**
     * A page's text in reading order, plus the map from output index back to the stored
     * page text. [origin] runs parallel to [text]: origin[i] is the stored (Pdfium) offset
     * of text[i], or -1 where the character has no stored counterpart. When [reordered]
     * is false the text keeps the stored layout, with skipped words blanked out.
     */
    class Reading(val text: String, val origin: IntArray, val reordered: Boolean) {
        /**
         * The stored offset ranges (inclusive) behind the positions from..<to of [text].
         * Positions without a stored offset are passed over, and a new range starts
         * wherever consecutive positions are not consecutive in the stored text.
         */
        fun ranges(from: Int, to: Int): List<IntRange> {
            val out = ArrayList<IntRange>()
            var start = -1
            var end = -1
            for (i in from until to.coerceAtMost(origin.size)) {
                val offset = origin[i]
                if (offset < 0) continue
                if (start >= 0 && offset == end + 1) {
                    end = offset
                } else {
                    if (start >= 0) out.add(start..end)
                    start = offset
                    end = offset
                }
            }
            if (start >= 0) out.add(start..end)
            return out
        }
    }

    /**
     * Splits multi-part [words] into their parts, each with its own rectangle.
     *
     * [boxesOf] gets the stored ranges of every part at once and returns the boxes
     * (left, top, right, bottom) drawn for each range. A word whose parts cannot all be
     * located in [pageText], or that gets no boxes for one of them, is kept whole; when
     * [boxesOf] fails or returns a different count, the words are returned unchanged.
     */
    fun splitAtSpaces(
        pageText: String,
        words: List<Word>,
        boxesOf: (List<IntRange>) -> List<List<FloatArray>>
    ): List<Word> {
        // Locate each part in [pageText], moving forward from the word's start.
        class Piece(val text: String, val start: Int, val end: Int)
        val plans = ArrayList<List<Piece>?>(words.size)
        for (word in words) {
            val fragments = word.text.split(*charArrayOf()).filter(String::isNotEmpty)
            if (fragments.size < 2) { plans.add(null); continue }
            val pieces = ArrayList<Piece>()
            var cursor = word.start
            var ok = true
            for (fragment in fragments) {
                var from: Int? = pageText.indexOf(fragment, cursor).takeIf { it in cursor until word.end }
                var through = from?.plus(fragment.length)
                if (from == null) {
                    val core = fragment.trimEnd { it in BREAKS }
                    from = if (core.isEmpty()) null
                        else pageText.indexOf(core, cursor).takeIf { it in cursor until word.end }
                    through = from?.plus(core.length)
                }
                if (from == null || through == null) { ok = false; break }
                var drawn: Int = through
                while (drawn < word.end && pageText[drawn] in BREAKS) drawn++
                pieces.add(Piece(fragment, from, drawn))
                cursor = drawn
            }
            plans.add(if (ok) pieces else null)
        }
        val ranges = plans.flatMap { plan -> plan?.map { it.start until it.end } ?: emptyList() }
        if (ranges.isEmpty()) return words
        val boxes = runCatching { boxesOf(ranges) }.getOrNull() ?: return words
        if (boxes.size != ranges.size) return words

        val out = ArrayList<Word>(words.size + ranges.size)
        var at = 0
        for ((word, plan) in words.zip(plans)) {
            if (plan == null) { out.add(word); continue }
            val rows = boxes.subList(at, at + plan.size)
            at += plan.size
            // A part without boxes leaves the word whole.
            if (rows.any { it.isEmpty() }) { out.add(word); continue }
            plan.forEachIndexed { i, piece ->
                val box = rows[i]
                out.add(
                    Word(
                        text = piece.text,
                        left = box.minOf { it[0] },
                        top = box.minOf { it[1] },
                        right = box.maxOf { it[2] },
                        bottom = box.maxOf { it[3] },
                        start = piece.start,
                        end = piece.end
                    )
                )
            }
        }
        return out
    }

    /**
     * [words] in the order read() lays them out, with nothing skipped. Pages that stay
     * in stored order are sorted by stored offset; words the reading does not place go last.
     */
    fun ordered(
        pageText: String,
        words: List<Word>
    ): List<Word> {
        val reading = read(pageText, words, emptyList(), Skips(false, false))
        if (!reading.reordered) return words.sortedBy { it.start }
        val rank = HashMap<Int, Int>()
        for ((i, offset) in reading.origin.withIndex()) {
            if (offset >= 0 && offset !in rank) rank[offset] = i
        }
        return words.sortedBy { rank[it.start] ?: Int.MAX_VALUE }
    }

    /** One text line, or its part on one side of the gutter. */
    private class Part(val words: List<Word>, val band: Int, val side: Int, val row: Int = 0) {
        val top = words.minOf { it.top }
        val bottom = words.maxOf { it.bottom }
        val height = words.maxOf { it.height }
    }

    // --- the algorithm --------------------------------------------------------

    /**
     * The words regrouped into text lines: rows of words whose bands overlap by at least
     * half the smaller height, each row ordered left to right. Words are taken by the
     * middle of their height, and each is compared with the first word of the last row.
     */
    private fun rows(words: List<Word>): List<List<Word>> {
        val rows = ArrayList<MutableList<Word>>()
        for (word in words.sortedBy { (it.top + it.bottom) / 2f }) {
            val last = rows.lastOrNull()
            val anchor = if (last == null) null else last[0]
            val overlap = if (anchor == null) 0f else
                min(anchor.bottom, word.bottom) - max(anchor.top, word.top)
            val threshold = if (anchor == null) 0f else min(anchor.height, word.height)
            if (last != null && threshold > 0f && overlap >= threshold / 2f) last.add(word)
            else rows.add(mutableListOf(word))
        }
        return rows.map { row -> row.sortedBy { it.left } }
    }

    /** letters only, for comparing a page's heading with its neighbours' */
    private fun bare(text: String): String =
        text.lowercase().filter { it.isLetter() }

    private fun mid(word: Word): Float = (word.left + word.right) / 2f

    private fun letters(line: List<Word>): Int =
        line.sumOf { word -> word.text.count { it.isLetter() } }

    /**
     * The first text line that has letters, as every word whose vertical middle lies
     * within that line's band widened by 0.6 of its height, left to right.
     */
    private fun topLine(words: List<Word>): List<Word>? {
        val topRow = rows(words).firstOrNull { line ->
            line.any { word -> word.text.any { it.isLetter() } }
        } ?: return null
        val band = topRow.minOf { it.top }..topRow.maxOf { it.bottom }
        val height = band.endInclusive - band.start
        return words.filter { word ->
            val mid = (word.top + word.bottom) / 2f
            mid in (band.start - 0.6f * height)..(band.endInclusive + 0.6f * height)
        }.sortedBy { it.left }
    }

    fun headingKey(words: List<Word>): String? {
        val topLine = topLine(words) ?: return null
        // a running head carries a number at one end; the number is not part of the key
        if (!DIGITS.matches(topLine.first().text) &&
            !DIGITS.matches(topLine.last().text)
        ) return null
        val titled = topLine.filter { !DIGITS.matches(it.text) }
        val key = bare(titled.joinToString("") { it.text })
        return key.takeIf { it.length >= 3 }
    }

    /**
     * Edit distance rather than equality, allowing about one edit per five characters
     * (at least one), so small extraction differences still match.
     */
    internal fun sameHeading(a: String, b: String): Boolean {
        if (a == b) return true
        val max = (max(a.length, b.length) / 5).coerceAtLeast(1)
        if (abs(a.length - b.length) > max) return false
        var dp = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val next = IntArray(b.length + 1)
            next[0] = i
            for (j in 1..b.length) {
                val same = if (a[i - 1] == b[j - 1]) 0 else 1
                next[j] = minOf(dp[j] + 1, next[j - 1] + 1, dp[j - 1] + same)
            }
            dp = next
        }
        return dp[b.length] <= max
    }

    // --- the reading order ----------------------------------------------------

    /**
     * Gutter x-centre (0..1) between two columns, or null when none was found.
     *
     * The gutter is the middle of the widest run of x positions that most lines have
     * words on both sides of while as few lines as possible have a word across it.
     */
    private fun gutter(lines: List<List<Word>>): Float? {
        // Only lines with at least three letters take part.
        val wide = lines.filter { letters(it) >= 3 }
        if (wide.size < 6) return null
        val left = wide.minOf { it.first().left }
        val right = wide.maxOf { it.last().right }
        // Search within 0.08 of the middle of the text, in steps of 1/200.
        val centre = (left + right) / 2f
        val first = ((centre - 0.08f) * 200f).toInt()
        val last = ((centre + 0.08f) * 200f).toInt()
        val xs = (first..last).toList()
        val clear = IntArray(xs.size)
        val spanning = IntArray(xs.size)
        for ((idx, bucket) in xs.withIndex()) {
            val x = bucket / 200f
            for (line in wide) {
                // lines with a word across the slot, otherwise lines with words on both sides
                if (line.any { it.left < x - 0.003f && it.right > x + 0.003f }) clear[idx]++
                else if (line.isNotEmpty() && line.any { mid(it) < x } && line.any { mid(it) >= x })
                    spanning[idx]++
            }
        }
        // A slot counts when at least six lines, and at least a fifth of them, have words on
        // both sides of it. The least-crossed such slot sets the bar; when more than 35% of
        // the lines cross even that one, there is no gutter.
        val darkest = xs.indices.filter { spanning[it] >= 6 && spanning[it] * 5 >= wide.size }
            .minOfOrNull { clear[it] } ?: return null
        if (darkest * 100 > wide.size * 35) return null
        var bestLen = 0
        var bestStart = -1
        var runStart = -1
        for (i in 0..xs.size) {
            // the widest run of slots that meet the bar
            val ok = i < xs.size && clear[i] <= darkest &&
                spanning[i] >= 6 && spanning[i] * 5 >= wide.size
            if (ok && runStart < 0) runStart = i
            if (!ok && runStart >= 0) {
                if (i - runStart > bestLen) { bestLen = i - runStart; bestStart = runStart }
                runStart = -1
            }
        }
        if (bestStart < 0) return null
        // the middle of the run
        return (xs[bestStart] / 200f + (bestLen - 1) / 400f)
    }

    /**
     * true if the line straddles the gutter, with words on both sides or a word across it,
     * while staying clear of both margins by more than 0.08
     */
    private fun centred(line: List<Word>, gutter: Float, margin: Pair<Float, Float>): Boolean {
        val straddles = (line.any { mid(it) < gutter } && line.any { mid(it) >= gutter }) ||
            line.any { it.left < gutter - SPILL && it.right > gutter + SPILL }
        return straddles && line.first().left > margin.first + 0.08f &&
            line.last().right < margin.second - 0.08f
    }

    /**
     * Lays out [pageText] in reading order. The top line is skipped when it repeats one of
     * [nearbyHeadings] and [skips] asks for headings; captions and stray fragments are
     * skipped when [skips] asks for captions.
     *
     * The text is only reordered when a gutter was found, the stored text switches between
     * the columns more than six times, the words cover at least nine tenths of the page's
     * letters and both columns consist mostly of real text lines. Otherwise it keeps its
     * stored order.
     *
     * [pageText] must be the text Pdfium returned for these [words]; the word offsets are
     * ranges over it.
     */
    fun read(
        pageText: String,
        words: List<Word>,
        nearbyHeadings: List<String>,
        skips: Skips
    ): Reading {
        // The top line is left out when a nearby page carries the same heading.
        val skip = HashSet<Word>()
        if (skips.headings) {
            val heading = headingKey(words)
            if (heading != null && nearbyHeadings.any { sameHeading(it, heading) }) {
                topLine(words)?.let { skip.addAll(it) }
            }
        }

        val lines = rows(words.filter { it !in skip })
        if (lines.isEmpty()) return asStored(pageText, skip)
        val gutter = gutter(lines)

        val parts = ArrayList<Part>()
        if (gutter != null) {
            val margin = lines.flatten().let { all ->
                all.minOf { it.left } to all.maxOf { it.right }
            }
            // the median line height among lines with at least three letters
            val wide = lines.filter { letters(it) >= 3 }
            val body = wide.map { line -> line.maxOf { it.height } }.sorted()
                .let { it.getOrElse(it.size / 2) { 0.010f } }
            val splits = { line: List<Word> ->
                line.any { mid(it) < gutter } && line.any { mid(it) >= gutter }
            }
            // lines above the first one split by the gutter without being centred are
            // taken as full width
            val order = lines.indexOfFirst { splits(it) && !centred(it, gutter, margin) }
            var band = 0
            var prevCentred = false
            var prevBottom = 0f
            lines.forEachIndexed { index, line ->
                val top = line.minOf { it.top }
                val bottom = line.maxOf { it.bottom }
                val thisCentred = index < order || centred(line, gutter, margin)
                // a gap of more than 2.5 body line heights separates different content
                val gapBreak = index > 0 && top - prevBottom > 2.5f * body
                // A full-width line, the line after one, or a large gap starts a new band;
                // within a band the left column is read before the right one.
                if (index > 0 && (thisCentred || prevCentred || gapBreak)) {
                    band++
                    prevBottom = bottom
                } else {
                    prevBottom = max(prevBottom, bottom)
                }
                if (thisCentred) parts.add(Part(line, band, -1, index))
                else {
                    val outer = line.filter { mid(it) < gutter }
                    if (outer.isNotEmpty()) parts.add(Part(outer, band, 0, index))
                    val inner = line.filter { mid(it) >= gutter }
                    if (inner.isNotEmpty()) parts.add(Part(inner, band, 1, index))
                }
                prevCentred = thisCentred
            }
        } else {
            lines.forEachIndexed { index, line -> parts.add(Part(line, 0, 0, index)) }
        }

        if (skips.captions) skipCaptions(parts, lines, skip)
        val kept = parts.filter { part -> part.words.any { it !in skip } }
        val sideOf = HashMap<Word, Int>()
        for (part in kept) for (word in part.words) sideOf[word] = part.side
        // how often the stored order jumps between the two columns
        val switches = words.filter { it !in skip }
            .mapNotNull { word -> sideOf[word]?.takeIf { it >= 0 } }
            .zipWithNext()
            .count { (a, b) -> a != b }
        val wordLetters = words.sumOf { word -> word.text.count { it.isLetter() } }
        // a column of at least four parts, six in ten of them with three words of two letters or more
        val column = { side: Int ->
            val inSide = kept.filter { it.side == side }
            inSide.size >= 4 && inSide.count { part ->
                part.words.count { word -> word.text.count { it.isLetter() } >= 2 } >= 3
            } * 10 >= inSide.size * 6
        }
        if (gutter != null && switches > 6 &&
            wordLetters * 10 >= pageText.count { it.isLetter() } * 9 &&
            column(0) && column(1)
        ) return laidOut(pageText, kept, skip)
        return asStored(pageText, skip)
    }

    // --- captions -------------------------------------------------------------

    private val CAPTION = Regex("^(fig|figs|figure|plate|table)[.,:]?$", RegexOption.IGNORE_CASE)
    private val NUMBERISH = Regex("")
    private val DIGITS = Regex("")
    private val KEY = Regex("")
    private val SHORT_WORDS = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", ""
    )

    /**
     * Adds to [skip] the words of captions ("Fig. 2 ..."), of small fragments set apart
     * from the parts around them, and of whole bands in which at least half the lines hold
     * two or more [KEY] words followed by a capitalised word.
     */
    private fun skipCaptions(
        parts: List<Part>,
        lines: List<List<Word>>,
        skip: MutableSet<Word>
    ) {
        fun near(part: Part, other: Part) =
            part.side == other.side || part.side == -1 || other.side == -1

        parts.forEachIndexed { index, part ->
            val above = parts.subList(0, index).lastOrNull { near(it, part) }
            val below = parts.subList(index + 1, parts.size).firstOrNull { near(it, part) }
            // set apart from the neighbouring part by more than one and a half line heights
            val apartAbove = above == null || part.top - above.bottom > part.height * 1.5f
            val apartBelow = below == null || below.top - part.bottom > part.height * 1.5f
            // a caption word and a number, set apart on at least one side
            val captionShape = CAPTION.matches(part.words.first().text) &&
                part.words.getOrNull(1)?.let { NUMBERISH.matches(it.text) } == true &&
                (apartAbove || apartBelow)
            // up to three words of at most two letters or digits each, set apart on both sides
            val formlist = part.words.size <= 3 &&
                part.words.all { word -> word.text.count { it.isLetterOrDigit() } <= 2 } &&
                apartAbove && apartBelow
            if (captionShape || formlist) skip.addAll(part.words)
        }

        fun isKeyFormWord(word: Word): Boolean =
            KEY.matches(word.text) && word.text.lowercase() !in SHORT_WORDS
        fun asTabularLine(line: List<Word>): Boolean {
            var acronyms = 0
            line.forEachIndexed { i, word ->
                if (isKeyFormWord(word)) {
                    val next = line.getOrNull(i + 1)
                    if (next?.text?.firstOrNull()?.isUpperCase() == true) acronyms++
                }
            }
            return acronyms >= 2
        }
        val bands = LinkedHashMap<Int, MutableList<Part>>()
        parts.forEach { part -> bands.getOrPut(part.band) { mutableListOf() }.add(part) }
        for (band in bands.values) {
            val texts = band.map { it.row }.distinct()
            val tabular = texts.count { asTabularLine(lines[it]) }
            if (tabular * 2 >= texts.size)
                band.forEach { part -> skip.addAll(part.words) }
        }
    }

    // --- output ---------------------------------------------------------------

    /**
     * A page kept in stored order. A skipped character is blanked rather than deleted,
     * so skipping never shifts any other offset.
     */
    private fun asStored(pageText: String, skip: Set<Word>): Reading {
        val chars = pageText.toCharArray()
        val origin = IntArray(chars.size) { it }
        for (word in skip) {
            for (i in word.start until word.end.coerceAtMost(chars.size)) {
                chars[i] = ' '
                origin[i] = -1
            }
        }
        return Reading(String(chars), origin, reordered = false)
    }

    private fun laidOut(pageText: String, parts: List<Part>, skip: Set<Word>): Reading {
        val ordered = parts.sortedWith(compareBy({ it.band }, { if (it.side == 1) 1 else 0 }, { it.top }))
        val text = StringBuilder()
        val origin = ArrayList<Int>()
        for (part in ordered) {
            val words = part.words.filter { it !in skip }
            if (words.isEmpty()) continue
            if (text.isNotEmpty()) { text.append('\n'); origin.add(-1) }
            words.forEachIndexed { i, word ->
                if (i > 0) {
                    text.append(' ')
                    // the inserted space maps to the stored character between the two words
                    // only when they were exactly one character apart there
                    origin.add(
                        if (word.start == words[i - 1].end + 1) words[i - 1].end else -1
                    )
                }
                // line breaks inside a word stay out of the text
                for (j in word.start until word.end.coerceAtMost(pageText.length)) {
                    if (pageText[j] == '\r' || pageText[j] == '\n') continue
                    text.append(pageText[j])
                    origin.add(j)
                }
            }
        }
        return Reading(text.toString(), origin.toIntArray(), reordered = true)
    }

    /**
     * The text a spoken reply reads of [words]: marker characters and soft hyphens are
     * dropped, and a word ending in a hyphen is joined to a following lower-case word
     * without the hyphen.
     */
    fun said(words: List<Word>): String {
        val out = StringBuilder()
        for (word in words) {
            val text = word.text.filterNot { it == '\u0002' || it == '\uFFFE' || it == '\u00AD' }
            val first = text.firstOrNull()
            if (out.isNotEmpty() && (out.last() == '-' || out.last() == '\u0002')
                    && first != null && first.isLowerCase()) {
                out.setLength(out.length - 1)
            } else if (out.isNotEmpty()) {
                out.append(' ')
            }
            out.append(text)
        }
        return out.toString()
    }
}
