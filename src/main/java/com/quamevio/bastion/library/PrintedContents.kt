package com.quamevio.bastion.library

import com.quamevio.bastion.pdfium.PdfTextRun

/**
 * Reads a printed table of contents from the positioned text runs of a page, and works out the
 * offset between the printed page numbers and the page indices they refer to.
 */
object PrintedContents {

    /** One joined row of text; [column] is 1 for the right half of a page read as two columns. */
    data class Line(
        val text: String,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val column: Int = 0,
    )

    data class Entry(
        val title: String,
        val depth: Int,
        val printed: Int,
        val contentsPage: Int,
        val line: Line,
    )

    data class Found(val entries: List<Entry>, val contentsPages: List<Int>, val offset: Int) {
        fun pageOf(e: Entry) = e.printed + offset
    }

    const val SCAN_PAGES = 30
    private const val OFFSET_PAGES = 150

    /** Joins the runs into one line per row. */
    fun lines(runs: List<PdfTextRun>): List<Line> =
        rows(runs).map(::joinRow)

    /**
     * Reads the page as two side-by-side columns.
     *
     * Candidate split positions are tried across the middle of the page. A position scores by
     * how few rows cross it and how many rows have a parsable entry on the left and text on the
     * right. All rows are then cut at the best position: left parts (and crossing rows) first,
     * right parts after, marked as column 1.
     *
     * Returns null unless enough rows agree on a split.
     */
    fun columns(runs: List<PdfTextRun>): List<Line>? {
        val all = rows(runs)
        val rows = all.filter { segs -> segs.any { it.text.any(Char::isLetterOrDigit) } }
        // Fewer than six rows could never reach the six agreeing rows required.
        if (rows.size < 6) return null
        val leftHeaded: (PdfTextRun) -> Boolean = { it.text.any(Char::isLetter) }
        // Scan interior x positions; score each by (crossing rows, agreeing rows).
        var best = -1f; var bestCross = Int.MAX_VALUE; var bestAgree = 0
        for (i in 30..70) {
            val x = i / 100f
            var cross = 0; var agree = 0
            for (segs in rows) {
                if (segs.any { it.left < x && it.right > x }) { cross++; continue }
                val left = segs.filter { it.right <= x }
                val right = segs.filter { it.left >= x }
                if (left.isEmpty() || right.isEmpty()) continue
                // The left side must read as an entry; the right must carry text of its own.
                if (parse(joinRow(left).text) == null) continue
                if (right.any(leftHeaded)) agree++
            }
            // Positions are fractions of the page width. At most 10% of rows may cross, and at
            // least 6 rows and 40% must agree. With 20 rows, that is at most 2 crossing and at
            // least 8 agreeing.
            if (cross * 10 <= rows.size && agree >= 6 && agree * 10 >= rows.size * 4) {
                // Ties on agreement go to fewer crossings; a full tie keeps the leftmost x.
                if (agree > bestAgree || (agree == bestAgree && cross < bestCross)) {
                    best = x; bestCross = cross; bestAgree = agree
                }
            }
        }
        if (best < 0f) return null
        val out = ArrayList<Line>()
        val right = ArrayList<Line>()
        // All rows are cut here, including rows without letters or digits that were left out of
        // the scoring.
        for (segs in all) {
            // A crossing row stays whole and is kept with the left column.
            if (segs.any { it.left < best && it.right > best }) {
                out += joinRow(segs)
                continue
            }
            val l = segs.filter { it.right <= best }
            if (l.isNotEmpty()) out += joinRow(l)
            val r = segs.filter { it.left >= best }
            if (r.isNotEmpty()) right += joinRow(r, 1)
        }
        return out + right
    }

    /** Groups non-blank runs into rows: runs are sorted by vertical centre, and a run joins the
     *  current row when it overlaps the row's first run by at least half the smaller height. */
    private fun rows(runs: List<PdfTextRun>): List<MutableList<PdfTextRun>> {
        val out = ArrayList<MutableList<PdfTextRun>>()
        for (r in runs.filter { !it.text.isBlank() }
            .sortedBy { (it.top + it.bottom) / 2f }) {
            val last = out.lastOrNull()
            val ref = last?.first()
            // Each run is measured against the row's first run, not its latest, so a chain of
            // slight overlaps cannot pull a row downwards. Example: ref 0.10–0.12 and run
            // 0.11–0.13 overlap by 0.01, which is half of 0.02, so they join.
            val ov = if (ref == null) 0f
                else minOf(ref.bottom, r.bottom) - maxOf(ref.top, r.top)
            val h = if (ref == null) 0f
                else minOf(ref.bottom - ref.top, r.bottom - r.top)
            // A zero-height run never joins a row; it always starts a new one.
            if (last != null && h > 0f && ov >= h / 2f) last += r
            else out += mutableListOf(r)
        }
        return out
    }

    /** One line from one row at one column - the shape entries are built from. */
    private fun joinRow(row: List<PdfTextRun>, column: Int = 0): Line {
        val g = row.sortedBy { it.left }
        val h = g.maxOf { it.bottom - it.top }
        val text = buildString {
            g.forEachIndexed { i, r ->
                if (i > 0 && r.left - g[i - 1].right > h * 0.25f) append(' ')
                append(r.text)
            }
        }.replace(Regex("\\s+"), " ").trim()
        return Line(text, g.minOf { it.left }, g.minOf { it.top }, g.maxOf { it.right },
            g.maxOf { it.bottom }, column)
    }

    private const val LEADER_MARKS = ".·•…_"

    /** A word with its leader punctuation removed from both ends. */
    private fun core(word: String): String {
        var s = 0; var e = word.length - 1
        while (s <= e && word[s].let { it in LEADER_MARKS || it == ',' || it == ':' || it == ';' })
            s++
        while (e >= s && word[e].let { it in LEADER_MARKS || it == ',' || it == ':' || it == ';' })
            e--
        return word.substring(s, e + 1)
    }

    /** Glyphs OCR emits in place of decimal digits. 'T' may stand for either 1 or 7. */
    private val LOOKALIKES = mapOf(
        'i' to "1", 'l' to "1", 'I' to "1", '|' to "1", '!' to "1",
        'T' to "17",
        'o' to "0", 'O' to "0", 'D' to "0",
        'S' to "5", 's' to "5",
        'B' to "8",
        'Z' to "2", 'z' to "2",
        'g' to "9", 'q' to "9",
        'b' to "6", 'G' to "6",
    )

    /** Digits, separators and OCR lookalikes; without a real digit it must be at most three
     *  characters long. */
    private fun numberish(core: String): Boolean {
        if (core.isEmpty()) return false
        if (!core.all { it.isDigit() || it in LOOKALIKES || it == '.' || it == ',' }) return false
        if (core.none { it.isDigit() || it in LOOKALIKES }) return false
        return core.any { it.isDigit() } || core.length <= 3
    }

    /** The decimal values a piece of page number could be. An ambiguous glyph forks the reading;
     *  at most eight variants are kept, and only values from 1 to 9999. */
    private fun values(piece: String): List<Int> {
        var variants = listOf("")
        for (ch in piece) {
            // Any other character makes the whole piece unreadable.
            val glyph = if (ch.isDigit()) ch.toString() else LOOKALIKES[ch] ?: return emptyList()
            // Each 'T' doubles the variants, so three of them already give eight; any beyond are
            // cut to the first eight in order.
            variants = variants.flatMap { v -> glyph.map { v + it } }.take(8)
        }
        // Zero and leading-zero forms outside 1..9999 are dropped. "0012" still reads as 12.
        return variants.mapNotNull { it.toIntOrNull() }.filter { it in 1..9999 }
    }

    /** The text before [end], with trailing leader marks and whitespace removed. */
    private fun titleBefore(text: String, end: Int): String {
        val head = text.substring(0, end)
        var j = head.length - 1
        while (j >= 0 && (head[j] in LEADER_MARKS || head[j].isWhitespace())) j--
        return head.substring(0, j + 1)
    }

    data class Reading(val title: String, val page: Int)

    class Parsed(
        val readings: List<Reading>,
        val sure: Boolean,
        val digit: Boolean,
        val leaders: Boolean,
    ) {
        /** Real title letters on the left. "17" is not a title; "Chapter 17" is. */
        val titled: Boolean get() = readings.any { it.title.any(Char::isLetter) }
    }

    internal fun parse(raw: String): Parsed? {
        // OCR joins dots to the text around them into one word; split them out so leaders stand
        // alone wherever they touch.
        val text = Regex("[.·•…_]{2,}").replace(raw) { " ${it.value} " }
        val words = Regex("\\S+").findAll(text).toList()
        // Up to four trailing number-like words make up the page part.
        var start = words.size
        // Example "Chapter 3 ..... 45": "45" is taken, then the leader word has an empty core and
        // stops the walk.
        while (start > 0 && words.size - start < 4 && numberish(core(words[start - 1].value))) start--
        if (start == words.size) return null

        val pageWords = words.subList(start, words.size)
        val firstNum = pageWords.first()
        var title = titleBefore(text, firstNum.range.first)
        // Leader marks at the front of the first number word count with the leader run.
        val betweenText = text.substring(title.length, firstNum.range.first)
        val leadMarks = firstNum.value.takeWhile { it in LEADER_MARKS }
        val between = betweenText + leadMarks
        // Two or more leader marks between the title and the number count as leaders.
        val leaders = between.count { it in ".·•…_" } >= 2

        val cores = pageWords.map { core(it.value) }
        // The page words split on '.' and ','; such separators mark an explicit list of numbers.
        val nums = cores.flatMap { c -> c.split('.', ',').filter { it.isNotEmpty() } }
        // Example "12, 15": the comma marks a list, so the numbers are never joined into 1215.
        val listed = cores.any { "." in it || "," in it } ||
            pageWords.dropLast(1).any { it.value.endsWith(',') }
        // The first number is always a candidate; unseparated numbers may also be one number
        // whose separator OCR dropped.
        val readings = mutableListOf<Reading>()
        values(nums.first()).forEach { readings += Reading(title, it) }
        if (nums.size >= 2 && !listed) {
            val blob = nums.joinToString("")
            // Example "1 2", where OCR split "12": the readings are 1 and 12, then 2 from the last
            // number. The joined form is tried only up to four characters.
            if (blob.length <= 4) values(blob).forEach { readings += Reading(title, it) }
        }
        // The last number is a candidate too. When the earlier page words hold no real digit,
        // they are lookalike letters belonging to the title, so the title runs up to the last one.
        if (nums.size >= 2) {
            val digitsBefore = cores.dropLast(1).any { w -> w.any(Char::isDigit) }
            // Example "Part II 45": "II" reads as lookalikes with no real digit, so the title
            // becomes "Part II" for the reading 45, while 11 and 1145 keep the title "Part".
            if (!digitsBefore) title = titleBefore(text, pageWords.last().range.first)
            values(nums.last()).forEach { readings += Reading(title, it) }
        }
        if (readings.isEmpty()) return null
        return Parsed(readings.distinct(),
            sure = pageWords.size == 1 && cores[0].isNotEmpty() && cores[0].all { it.isDigit() },
            digit = cores.any { w -> w.any(Char::isDigit) },
            leaders = leaders)
    }

    /**
     * Rejoins a title line that does not parse with the line just below it in the same column,
     * when that next line parses either as a bare number or as the indented continuation of a
     * long line that ends mid-sentence.
     */
    private fun joinBroken(lines: List<Line>): List<Line> {
        val out = ArrayList<Line>()
        for (b in lines) {
            val a = out.lastOrNull()
            val rowHeight = a?.let { it.bottom - it.top } ?: 0f
            val wantsNumber = a != null && a.column == b.column && parse(a.text) == null &&
                a.text.any(Char::isLetter)
            if (wantsNumber) {
                // The next line must start at or below this one, with a gap smaller than this
                // line's height.
                val p = if (b.top >= a!!.top && b.top - a.bottom < rowHeight) parse(b.text)
                    else null
                val bare = p != null && !p.titled
                // A long line ending in a lowercase letter, comma or hyphen, followed by an
                // indented line, is a title wrapped onto the next line.
                val turned = p != null && b.left > a.left + 0.01f && a.text.length >= 25 &&
                    (a.text.last().isLowerCase() || a.text.last() == ',' ||
                        a.text.last() in HYPHENS)
                if (bare || turned) {
                    // A hyphen at the turn is a word split across lines: close it up rather than
                    // inserting a space.
                    val text = when {
                        // A hyphen before a capital or non-letter is kept, with a space after it.
                        a.text.last() in HYPHENS && b.text.firstOrNull()?.isLowerCase() == true ->
                            a.text.dropLast(1) + b.text
                        else -> a.text + " " + b.text
                    }
                    out[out.lastIndex] = Line(
                        text, a.left, a.top,
                        maxOf(a.right, b.right), b.bottom, a.column)
                    continue
                }
            }
            out += b
        }
        return out
    }

    private val HYPHENS = "-\u00ad\u2010\u2011\u0002"

    /**
     * Decide which reading each line stands for.
     *
     * A sure line (a single plain number) takes its only reading. A line with digits, or with a
     * digit-bearing line within two places of it, keeps the readings that lie between the
     * nearest sure pages before and after it, preferring the smallest when there is a sure page
     * before. Other lines get no reading.
     */
    private fun resolve(parsed: List<Parsed>): List<Reading?> {
        val anchor = parsed.map { if (it.sure) it.readings.first().page else null }
        return parsed.mapIndexed { i, p ->
            if (p.sure) p.readings.first()
            else if (p.digit || (i - 2..i + 2).any { it != i && it in parsed.indices && parsed[it].digit }) {
                val lo = (i - 1 downTo 0).firstNotNullOfOrNull { anchor[it] }
                val hi = (i + 1 until parsed.size).firstNotNullOfOrNull { anchor[it] }
                val ok = p.readings.filter { (lo == null || it.page >= lo) && (hi == null || it.page <= hi) }
                // With a sure page before, the smallest allowed page is taken; without one, the
                // first allowed reading, which comes from the first number. No allowed reading
                // gives null.
                if (lo != null) ok.minByOrNull { it.page } else ok.firstOrNull()
            } else null
        }
    }

    /**
     * Reads the contents entries of one page from its lines, or nothing when the page does not
     * look like a contents listing. [page] is stored in each entry as its contents page.
     */
    fun entries(page: Int, lines: List<Line>): List<Entry> {
        val all = lines.filter { it.text.any(Char::isLetterOrDigit) }
        val joined = joinBroken(all)
        // Fewer than four lines cannot make a listing.
        if (joined.size < 4) return emptyList()
        // Lines that are bare numbers are dropped here; only lines with title letters count.
        val parsedAll = joined.mapNotNull { l -> parse(l.text)
            ?.takeIf { it.titled }
            ?.let { l to it } }
        if (parsedAll.isEmpty()) return emptyList()
        // Right edge of the page-number column, per column: the furthest right of the sure lines,
        // or of all lines when none is sure.
        val colX = parsedAll.groupBy { it.first.column }.mapValues { (_, lp) ->
            lp.filter { it.second.sure }.ifEmpty { lp }.maxOf { it.first.right }
        }
        val leaderLines = parsedAll.count { it.second.leaders }
        val parsed = if (leaderLines >= 4) {
            // With enough dot leaders, a line counts if it has leaders or ends at the number column.
            parsedAll.filter { it.second.leaders || colX.getValue(it.first.column) - it.first.right < 0.03f }
        } else {
            // Without leaders, most lines must parse and end at the number column.
            if (parsedAll.size < 6 || parsedAll.size * 2 < joined.size) return emptyList()
            // A single column whose numbers don't reach past 60% of the width is not a listing.
            if (joined.all { it.column == 0 } && colX.getValue(0) < 0.6f) return emptyList()
            val anchored = parsedAll.filter {
                colX.getValue(it.first.column) - it.first.right < 0.03f
            }
            // At least six lines, and 80% of parsed lines, must end at the number column.
            if (anchored.size < 6 || anchored.size * 10 < parsedAll.size * 8) return emptyList()
            anchored
        }
        // Entries must make up at least 30% of the page's lines.
        if (parsed.size * 10 < joined.size * 3) return emptyList()
        val resolved = resolve(parsed.map { it.second })
        val found0 = parsed.indices.mapNotNull { i -> resolved[i]?.let { parsed[i].first to it } }
        // The chosen reading can carry a title with no letters, as when it came from the number
        // words before the title was extended.
        val found1 = found0.filter { it.second.title.any(Char::isLetter) }
        // Drop interior entries whose page is far out of line with both neighbours, unless the
        // neighbours themselves run backwards.
        val found2 = found1.filterIndexed { idx, (_, r) -> idx == 0 || idx == found1.lastIndex ||
            run {
                val lo = found1[idx - 1].second.page
                val hi = found1[idx + 1].second.page
                // Example: lo 40 and hi 50 keep pages 20 to 110. A page of 300 is dropped.
                lo > hi || (r.page * 2 >= lo && r.page <= hi * 2 + 10)
            } }
        if (found2.size < 4) return emptyList()
        // A contents listing climbs: at least 70% of the steps must not go down.
        val f1 = found2.map { it.second.page }
        val climbing = f1.zipWithNext().count { (a, b) -> b >= a }
        // Example: ten pages give nine steps, and at least seven must not go down.
        if (f1.size > 2 && climbing * 10 < (f1.size - 1) * 7) return emptyList()
        val found = found2

        // Indent levels per column: distinct left edges, clustered within 0.012.
        val columns = found.groupBy { (l, _) -> l.column }.mapValues { (_, ls) ->
            ls.map { it.first.left }.sorted().fold(mutableListOf<Float>()) { acc, x ->
                if (acc.isEmpty() || x - acc.last() > 0.012f) acc.add(x); acc
            }
        }
        return found.map { (line, reading) ->
            val lvl = columns.getValue(line.column)
                .indexOfLast { it <= line.left + 0.006f }.coerceIn(0, 4)
            Entry(reading.title.trim(), lvl, reading.page, page, line)
        }
    }

    /**
     * Reads the page both as single lines and split into two columns, and keeps the reading with
     * more entries.
     */
    fun pageEntries(page: Int, runs: List<PdfTextRun>): List<Entry> {
        val single = entries(page, lines(runs))
        val lines = columns(runs)
        val split = lines?.let { entries(page, it) } ?: emptyList()
        // On equal counts the single-column reading wins.
        return if (split.size > single.size) split else single
    }

    /**
     * Finds the contents pages among the first [SCAN_PAGES] pages and the offset between printed
     * page numbers and page indices. Returns null when no usable listing is found.
     */
    fun find(pageCount: Int, runsOf: (Int) -> List<PdfTextRun>, textOf: (Int) -> String): Found? {
        // Pages with entries are grouped into runs; a gap of up to one page keeps a run going.
        val runs = ArrayList<Pair<MutableList<Int>, MutableList<Entry>>>()
        for (p in 0 until minOf(pageCount, SCAN_PAGES)) {
            val es = pageEntries(p, runsOf(p))
            if (es.isEmpty()) continue
            val last = runs.lastOrNull()
            // A gap of at most two indices allows one page without entries: pages 3 and 5 join, 3
            // and 6 do not.
            if (last != null && p - last.first.last() <= 2) { last.first += p; last.second += es }
            else runs += mutableListOf(p) to es.toMutableList()
        }
        // Prefer the first run headed "Contents", else the first run.
        val found = runs.firstOrNull { r -> headedContents(textOf(r.first.first())) }
            ?: runs.firstOrNull()
            ?: return null
        val contents = found.first; val best = found.second
        if (best.size < 4) return null
        val off = offset(best, contents, pageCount, textOf) ?: return null
        // Only entries that land inside the document are kept.
        val within = best.filter { val p = it.printed + off; p in 0 until pageCount }
        if (within.size < 4) return null
        return Found(within, contents, off)
    }

    /** True when one of the first five non-blank lines mentions "contents". */
    private fun headedContents(pageText: String): Boolean =
        pageText.lineSequence().filter { it.isNotBlank() }.take(5)
            .any { Regex("\\bcontents\\b", RegexOption.IGNORE_CASE).containsMatchIn(it) }

    /** Lowercase letters and digits only. */
    private fun bare(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Offset = page index − printed number. Up to twelve entries with distinctive titles vote by
     * the first page after the contents (within [OFFSET_PAGES]) whose text contains the title.
     * Returns the most voted offset if it has two votes or is the only one; otherwise -1 when
     * every printed number lies inside the document, else null.
     */
    internal fun offset(entries: List<Entry>, contentsPages: List<Int>, pageCount: Int,
               textOf: (Int) -> String): Int? {
        // Bare text per page, read once.
        val texts = HashMap<Int, String>()
        // With no contents pages, the search starts at index 1.
        val from = (contentsPages.maxOrNull() ?: 0) + 1
        val near = minOf(pageCount, from + OFFSET_PAGES)
        val votes = HashMap<Int, Int>()
        // Only the first twelve entries with at least five bare characters vote.
        for (e in entries.filter { bare(it.title).length >= 5 }.take(12)) {
            // Bare text ignores case, spaces and punctuation, so line breaks and leaders in the
            // page text do not block a match.
            val t = bare(e.title).take(40)
            (from until near).firstOrNull { it !in contentsPages &&
                texts.getOrPut(it) { bare(textOf(it)) }.contains(t) }
                ?.let { votes.merge(it - e.printed, 1, Int::plus) }
        }
        val best = votes.entries.maxByOrNull { it.value }
        // A single vote counts only when no other offset was voted for.
        if (best != null && (best.value >= 2 || votes.size == 1)) return best.key
        // -1 maps printed page 1 to index 0.
        return if (entries.any { it.printed !in 1..pageCount }) null else -1
    }
}
