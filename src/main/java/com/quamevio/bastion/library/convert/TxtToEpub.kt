package com.quamevio.bastion.library.convert

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Wraps a plain text file in an EPUB so it can open in the viewer like any
 * other book. The EPUB is written into the app cache; the text file itself
 * is never touched.
 *
 * Short lines that look like headings ("Chapter 1", "PART III", lines all
 * in capitals) become chapter breaks; everything else stays as paragraphs
 * or preformatted runs.
 */
object TxtToEpub {
    private const val DIR = "readium-txt"
    private const val FORMAT = 4
    // Characters after which a long stretch without headings is cut into a new part.
    private const val PART_CHARS = 120_000

    /** What convert() produced. */
    data class Written(val epub: File, val foundChapters: Boolean)

    /** The cache file this txt would be (or is) written to. */
    fun written(txt: File, cacheDir: File, title: String = txt.nameWithoutExtension): File =
        File(File(cacheDir, DIR), "${txt.length()}-${txt.lastModified()}-${txt.name.hashCode()}-${title.hashCode()}.epub")

    /**
     * Write the EPUB and report whether it actually found chapters.
     *
     * Returns null if the text could not be turned into a book at all.
     */
    fun convert(txt: File, cacheDir: File, title: String = txt.nameWithoutExtension): Written? {
        val dir = File(cacheDir, DIR).apply { mkdirs() }
        val out = written(txt, cacheDir, title)
        val marker = File(dir, "${out.name}.chapters")
        if (out.isFile && out.length() > 0) return Written(out, marker.isFile)

        // Delete cache files that don't carry the current prefix.
        dir.listFiles()?.filterNot { it.name.startsWith("") }?.forEach { it.delete() }

        return runCatching {
            val layout = lay(decode(txt.readBytes()))
            val temp = File(dir, "${out.name}.part")
            write(layout, title, temp)
            // Rename last so a crash can't leave a half-written EPUB that
            // later opens would treat as a finished book.
            temp.renameTo(out)
            if (layout.foundChapters) marker.writeText("") else marker.delete()
            Written(out, layout.foundChapters)
        }.getOrNull()?.takeIf { it.epub.isFile }
    }

    // --- Encoding: UTF-8 or UTF-16 by their BOM, then strict UTF-8,
    //     falling back to Windows-1252.

    internal fun decode(b: ByteArray): String = when {
        b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte() ->
            String(b, 3, b.size - 3, Charsets.UTF_8)
        b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte() ->
            String(b, 2, b.size - 2, Charsets.UTF_16LE)
        b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte() ->
            String(b, 2, b.size - 2, Charsets.UTF_16BE)
        else -> try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString()
        } catch (e: CharacterCodingException) {
            String(b, Charset.forName("windows-1252"))
        }
    }

    // --- Laying out: deciding which lines belong together, and where ---
    //
    // If the text looks wrapped to a fixed width, blank lines separate the
    // paragraphs; otherwise every non-blank line is a paragraph of its own.
    // In both cases runs of laid-out lines are kept verbatim.

    /** Splits lines into groups separated by blank lines. */
    private fun groupsBetweenBlanks(lines: List<String>): List<List<String>> {
        val groups = mutableListOf<List<String>>()
        var current = mutableListOf<String>()
        for (line in lines) {
            if (line.isBlank()) {
                if (current.isNotEmpty()) { groups += current; current = mutableListOf() }
            } else {
                current += line
            }
        }
        if (current.isNotEmpty()) groups += current
        return groups
    }

    private val INNER_GAP_AT = Regex("")
    private val TAB_GAP = Regex("")

    private val PART = Regex(
        "^(part|book|volume)\\s+([0-9]+|[ivxlc]+|one|two|three|four|five|six|seven|eight|nine|ten)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val CHAPTER = Regex(
        "^(chapter|chap\\.|section|prologue|epilogue|introduction|preface|foreword|afterword|appendix|contents|table of contents)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val NUMBER = Regex("^[0-9]{1,3}\\.?$")
    private val ROMAN = Regex("")
    private val CONTENTS = Regex("^(table of )?contents:?$", RegexOption.IGNORE_CASE)

    private val NUMBERED = Regex("")
    private val BULLET = Regex("")
    private val INNER_GAP = Regex("")
    private val RULE = Regex("")
    private val EDGES = Regex("")

    internal fun lay(text: String): Laidout {
        val lines = text.replace("\r\n", "\n").replace('\r', '\n')
            .replace("\u000C", "\n")
            .split(*charArrayOf()).map { it.trimEnd() }

        val wide = cutToWidth(lines)
        val items = if (wide) {
            groupsBetweenBlanks(lines).flatMap { listItems(it) }
        } else {
            // Each non-blank line is its own item, except runs of laid-out lines.
            laidRuns(lines.filter { it.isNotBlank() }.map { listOf(it) })
        }

        val blocks = mutableListOf<Block>()
        for (item in items) {
            val single = item.size == 1
            val head = if (single) heading(item[0]) else null
            if (single && head != null) {
                blocks += Block.Head(item[0].trim(), head, weak = head == 2 && capitalsOnly(item[0]))
            } else if (isLaidOut(item)) {
                blocks += Block.Laid(item)
            } else {
                blocks += Block.Para(join(item))
            }
        }
        val cleaned = weakOnlyAlone(printedContents(keepCountingNumbers(titled(blocks))))
        return Laidout(cleaned, cleaned.any { it is Block.Head })
    }

    /**
     * True when the text looks wrapped to a fixed width: most non-blank lines
     * stay under a common length between 40 and 100, few go past it, and
     * there are enough blank lines to separate paragraphs.
     */
    internal fun cutToWidth(lines: List<String>): Boolean {
        val lengths = lines.filter { !it.isBlank() }.map { it.length }.sorted()
        if (lengths.size < 8) return false
        val width = lengths[(lengths.size * 0.9).toInt().coerceAtMost(lengths.size - 1)]
        if (width in 40..100) {
            val over = lengths.count { it > width + 8 }
            val blanks = lines.count { it.isBlank() }
            if (over <= lengths.size / 50 && blanks >= lengths.size / 30) return true
        }
        return false
    }

    /** Splits a group at numbered items, and at bullets when it has at least two. */
    private fun listItems(g: List<String>): List<List<String>> {
        if (g.size < 2 || isLaidOut(g)) return listOf(g)
        val bullets = g.count { BULLET.containsMatchIn(it) } >= 2
        val items = mutableListOf<List<String>>()
        var current = mutableListOf<String>()
        for (line in g) {
            if (current.isNotEmpty() &&
                (NUMBERED.containsMatchIn(line) || bullets && BULLET.containsMatchIn(line))
            ) {
                items += current
                current = mutableListOf()
            }
            current += line
        }
        items += current
        return items
    }

    /** Merges consecutive single-line items into one item when they form a laid-out run. */
    private fun laidRuns(single: List<List<String>>): List<List<String>> {
        val out = mutableListOf<List<String>>()
        var i = 0
        while (i < single.size) {
            var end = i
            while (end < single.size && laidLine(single[end][0])) end++
            val run = single.subList(i, end).map { it[0] }
            if (run.size >= 2 && isLaidOut(run)) {
                out += run
                i = end
                continue
            }
            out += single[i]
            i++
        }
        return out
    }

    private fun laidLine(l: String): Boolean {
        val s = BULLET.replaceFirst(NUMBERED.replaceFirst(l.trim(), ""), "")
        return INNER_GAP.containsMatchIn(s) || RULE.containsMatchIn(l) || EDGES.matches(l)
    }

    /**
     * True when a group of lines reads as formatting rather than prose: mostly
     * rules or edge characters, tab-separated columns, fields aligned across
     * lines, or deep indentation that varies from line to line.
     */
    internal fun isLaidOut(g: List<String>): Boolean {
        if (g.size < 2) return false
        val half = (g.size + 1) / 2
        if (g.count { RULE.containsMatchIn(it) || EDGES.matches(it) } >= half) return true

        val gaps = g.map { TAB_GAP.findAll(it.trim()).count() }
        if (gaps.count { it >= 1 } >= half && gaps.any { it >= 2 }) return true

        // How many lines have a field starting at (or next to) each column.
        val starts = g.map { fieldStarts(it) }
        val columns = HashMap<Int, Int>()
        for (set in starts) {
            for (at in set.flatMap { listOf(it - 1, it, it + 1) }.toSet()) {
                columns[at] = (columns[at] ?: 0) + 1
            }
        }
        val aligned = starts.count { set -> set.any { (columns[it] ?: 0) >= 2 } }
        if (aligned >= half && aligned >= 2) return true

        val indents = g.map { it.length - it.trimStart().length }
        return indents.all { it >= 4 } && indents.distinct().size > 1
    }

    /** Columns at which fields start inside a line, ignoring its indentation and any list number. */
    private fun fieldStarts(line: String): Set<Int> {
        var s = expandTabs(line)
        val number = NUMBERED.find(s)
        if (number != null) {
            s = " ".repeat(number.value.length) + s.substring(number.value.length)
        }
        val indent = s.length - s.trimStart().length
        return INNER_GAP_AT.findAll(s, indent).map { it.range.last }.toSet()
    }

    private fun expandTabs(l: String): String {
        if ('\t' !in l) return l
        val sb = StringBuilder()
        for (c in l) {
            if (c == '\t') {
                do { sb.append(' ') } while (sb.length % 8 != 0)
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    data class Laidout(val blocks: List<Block>, val foundChapters: Boolean)

    sealed class Block {
        data class Head(val text: String, val level: Int, val weak: Boolean = false) : Block()
        data class Para(val text: String) : Block()

        // Lines kept verbatim, written inside <pre>.
        data class Laid(val lines: List<String>) : Block()
    }

    // Weak headings stay only when there are few strong ones and the weak
    // ones are a small share of all blocks; otherwise they become paragraphs.
    private fun weakOnlyAlone(blocks: List<Block>): List<Block> {
        val strong = blocks.filterIsInstance<Block.Head>().count { !it.weak }
        val weak = blocks.filterIsInstance<Block.Head>().count { it.weak }
        if (strong < 3 && weak >= 2 && weak * 6 <= blocks.size) return blocks
        if (weak == 0) return blocks
        return blocks.map { if (it is Block.Head && it.weak) Block.Para(it.text) else it }
    }

    /**
     * Headings that are a lone number stay only when most of them count
     * upward by one; otherwise they become paragraphs.
     */
    private fun keepCountingNumbers(blocks: List<Block>): List<Block> {
        val numbered = blocks.withIndex().filter { (_, b) -> b is Block.Head && NUMBER.matches(b.text) }
        val ascending = numbered.zipWithNext()
            .count { (a, b) ->
                val from = (a.value as Block.Head).text.trimEnd(*charArrayOf()).toInt()
                val to = (b.value as Block.Head).text.trimEnd(*charArrayOf()).toInt()
                to == from + 1
            }
        if (numbered.size >= 2 && ascending * 10 >= (numbered.size - 1) * 7) return blocks
        val drop = numbered.map { it.index }.toSet()
        return blocks.mapIndexed { i, b -> if (i in drop) Block.Para((b as Block.Head).text) else b }
    }

    /**
     * Merge a strong heading with a short, title-like paragraph (or weak
     * heading) that follows it.
     */
    private fun titled(blocks: List<Block>): List<Block> {
        val out = mutableListOf<Block>()
        var i = 0
        while (i < blocks.size) {
            val b = blocks[i]
            val next = blocks.getOrNull(i + 1)
            val nextText = when (next) {
                is Block.Para -> next.text
                is Block.Head -> if (next.weak) next.text else null
                else -> null
            }
            if (b is Block.Head && !b.weak && !NUMBER.matches(b.text) && nextText != null && blocks.getOrNull(i + 2) != null
            ) {
                val cand = nextText
                val looksLikeTitle = cand.length <= 80 && cand.first().isUpperCase() &&
                        cand.last() !in ".,;" &&
                        !b.text.contains("")
                if (looksLikeTitle) {
                    out += Block.Head("${b.text}$cand", b.level)
                    i += 2
                    continue
                }
            }
            out += b
            i++
        }
        return out
    }

    /**
     * After a printed contents heading, the headings that follow are its
     * entries: turn them into paragraphs until one repeats or is followed
     * by a long paragraph, and stop when a long paragraph appears.
     */
    private fun printedContents(blocks: List<Block>): List<Block> {
        val at = blocks.indexOfFirst { it is Block.Head && CONTENTS.matches(it.text) }
        if (at < 0) return blocks
        val out = blocks.toMutableList()
        val seen = mutableSetOf<String?>()
        var i = at + 1
        while (i < out.size) {
            val entry = out[i]
            val page = out.getOrNull(i + 1)
            val prose = page is Block.Para && page.text.length > 160
            val name = (entry as? Block.Head)?.text?.substringBefore("")?.lowercase()
            if (entry is Block.Head && (prose || name in seen)) break
            if (entry is Block.Head) {
                seen += name
                out[i] = Block.Para(entry.text)
            } else if (entry is Block.Para && entry.text.length > 160) {
                return out
            }
            i++
        }
        return out
    }

    // --- Paragraphs: lines are joined with a space; a line ending in a
    // letter and a hyphen is joined to the next line directly (keeping the
    // hyphen) when the next line starts in lower case.
    private fun join(g: List<String>): String {
        val sb = StringBuilder()
        for (raw in g) {
            val line = raw.trim()
            if (sb.isEmpty()) { sb.append(line); continue }
            if (sb.endsWith("-")) {
                val before = sb.getOrNull(sb.length - 2)
                val first = line.firstOrNull()
                if (before != null && before.isLetter() && first != null && first.isLowerCase()) {
                    sb.append(line)
                    continue
                }
            }
            sb.append(' ').append(line)
        }
        return sb.toString()
    }

    // --- Heading detection -----------------------------------------------
    // Returns the heading level (1 for parts, 2 for chapters, lone numbers
    // and lines in capitals) or null.

    internal fun heading(line: String): Int? {
        val t = line.trim()
        if (t.isEmpty() || t.length > 60) return null
        if (PART.find(t) != null) return 1
        if (CHAPTER.containsMatchIn(t)) return 2
        if (NUMBER.matches(t) || ROMAN.matches(t)) return 2
        return if (capitalsOnly(t)) 2 else null
    }

    private fun capitalsOnly(line: String): Boolean {
        val t = line.trim()
        if (t.length > 50) return false
        // Lines the other heading rules already match don't count here.
        if (PART.containsMatchIn(t) || CHAPTER.containsMatchIn(t) || NUMBER.matches(t) || ROMAN.matches(t)) return false
        val letters = t.count { it.isLetter() }
        if (letters < 2) return false
        if (t.last() in "") return false
        val caps = letters * 2 >= t.count { !it.isWhitespace() } && t.all { !it.isLowerCase() }
        return caps
    }

    // --- Writing ----------------------------------------------------------

    private fun write(book: Laidout, title: String, target: File) {
        val chapters = mutableListOf<StringBuilder>()
        val contents = mutableListOf<EpubWriter.Heading>()
        var sb = StringBuilder()
        var size = 0
        fun newChapter() {
            if (sb.isNotEmpty()) chapters += sb
            sb = StringBuilder()
            size = 0
        }
        for (b in book.blocks) {
            val html = when (b) {
                is Block.Head -> {
                    newChapter()
                    val id = "${contents.size}"
                    contents += EpubWriter.Heading(b.level, b.text, chapters.size, id)
                    "${b.level}$id\">${EpubWriter.esc(b.text)}${b.level}>"
                }
                is Block.Para -> EpubWriter.esc(b.text)
                is Block.Laid -> "<pre class=\"bx-code\">${b.lines.joinToString("\n") { ln -> EpubWriter.esc(ln) }}"
            }
            // Size-based splitting keeps each section file small; never
            // split inside a block.
            if (b !is Block.Head && size > PART_CHARS) newChapter()
            sb.append(html).append('\n')
            size += html.length
        }
        newChapter()
        if (chapters.isEmpty()) chapters += StringBuilder("")

        // When the first heading is not in the first part, add a contents
        // entry for the title that points at the top of the first part.
        if (contents.isNotEmpty() && contents.first().chapter > 0) {
            val top = contents.minOf { it.level }
            contents.add(0, EpubWriter.Heading(top, title, 0, "bx-start"))
            chapters[0].insert(0, "<a id=\"bx-start\"></a>")
        }
        EpubWriter.write(target, "txt", title, chapters.map { EpubWriter.chapterXhtml(title, it.toString(), CSS) }, contents)
    }

    private const val CSS = "body{margin:0 4%;}p{margin:0 0 0.6em 0;}h1,h2{margin:1.2em 0 0.6em 0;}pre{white-space:pre-wrap;}"
}
