/*
 * Flattens the help document's blocks into one indexed list of items, expanding each table into a
 * header row followed by one row per body row, and records the item index of every heading anchor.
 * Search texts, the contents entries, link lookup and speech marks all refer to positions in that
 * list, so they stay aligned with it. The speech method walks items from a start index and pairs
 * each read-aloud string with a Mark locating it in that item's search text. The cell ranges must
 * match how a row's search text joins its cells.
 */
package com.quamevio.bastion.settings

import com.quamevio.bastion.library.PdfSpeech

/**
 * The help document laid out as one flat, ordered list of items.
 */
class HelpPage(blocks: List<HelpDocument.Block>) {

    sealed interface Item {
        /**
         * The anchor is the key that byAnchor maps to this heading's position in items.
         */
        data class Heading(val level: Int, val text: List<HelpDocument.Span>, val anchor: String) : Item

        data class Paragraph(val text: List<HelpDocument.Span>) : Item

        data class Bullet(val text: List<HelpDocument.Span>) : Item

        data class Step(val number: String, val text: List<HelpDocument.Span>) : Item

        /**
         * One table row, one entry per cell in `cells`. A table's first row has [header] set.
         * In [speech] each cell of a body row is spoken on its own.
         */
        data class Row(val cells: List<List<HelpDocument.Span>>, val header: Boolean) : Item

        data class Code(val text: String) : Item

        data object Rule : Item
    }

    val items: List<Item>

    /**
     * Maps an anchor to an index into items, not into the original blocks.
     */
    private val byAnchor: Map<String, Int>

    init {
        val anchors = HelpDocument.anchors(blocks)
        val expanded = ArrayList<Item>()
        val anchorItems = HashMap<String, Int>()
        blocks.forEachIndexed { index, block ->
            when (block) {
                is HelpDocument.Block.Heading -> {
                    // The anchors map is keyed by block index, but once an earlier table has
                    // expanded into several rows, item indices run ahead of block indices. That is
                    // why the position stored next is taken from expanded.
                    val anchor = anchors.getValue(index)
                    // Read before the add, so size is exactly the index the new heading will get.
                    anchorItems[anchor] = expanded.size
                    expanded.add(Item.Heading(block.level, block.text, anchor))
                }
                is HelpDocument.Block.Paragraph -> expanded.add(Item.Paragraph(block.text))
                is HelpDocument.Block.Bullet -> expanded.add(Item.Bullet(block.text))
                is HelpDocument.Block.Step -> expanded.add(Item.Step(block.number, block.text))
                is HelpDocument.Block.Table -> {
                    // A table contributes its header row, then one Row per body row.
                    expanded.add(Item.Row(block.header, header = true))
                    // A table with no body rows still contributes its header row.
                    block.rows.forEach { expanded.add(Item.Row(it, header = false)) }
                }
                is HelpDocument.Block.Code -> expanded.add(Item.Code(block.text))
                HelpDocument.Block.Rule -> expanded.add(Item.Rule)
            }
        }
        items = expanded
        byAnchor = anchorItems
    }

    /** Each item's plain text, for searching. */
    val searchTexts: List<String> = items.map { searchText(it) }

    /**
     * The item field is an index into items, which a caller can scroll or jump to.
     */
    data class Entry(val level: Int, val title: String, val item: Int)

    /**
     * The document's own table of contents: its level 2 and 3 headings, in reading order,
     * leaving out a heading titled [CONTENTS].
     */
    val contents: List<Entry> = items.mapIndexedNotNull { index, item ->
        if (item !is Item.Heading || item.level !in 2..3) return@mapIndexedNotNull null
        val entry = Entry(item.level, HelpDocument.text(item.text), index)
        /**
         * The comparison ignores case, so a heading titled "CONTENTS" is also left out.
         */
        entry.takeUnless { it.title.equals(CONTENTS, ignoreCase = true) }
    }

    /** Which item a link refers to, or null. */
    fun itemFor(link: String): Int? = byAnchor[link.removePrefix("#").lowercase()]

    /**
     * Every in-page link in the document, in reading order.
     */
    fun anchorLinks(): List<String> = items
        .flatMap { spansOf(it) }
        .mapNotNull { it.link }
        .filter { it.startsWith("#") }

    /** Where a piece of spoken text sits: the item and the range within its search text. */
    data class Mark(val item: Int, val start: Int, val end: Int)

    /**
     * The readable sentences from [from] to the end of the document, each with its [Mark].
     */
    fun speech(from: Int): List<Pair<String, Mark>> {
        val spoken = mutableListOf<Pair<String, Mark>>()
        /**
         * A negative start is clamped to zero, and a start at or past the end yields an empty
         * list.
         */
        for (index in from.coerceAtLeast(0) until items.size) {
            val item = items[index]
            // Body rows are spoken cell by cell; header rows are not spoken.
            if (item is Item.Row) {
                if (!item.header) {
                    // Ranges are offsets into this row's search text, and the Mark end is
                    // exclusive. For example, cells "Tap" and "Open" give "Tap\nOpen", ranges 0..2
                    // and 4..7, and marks (0,3) and (4,8).
                    cellRanges(item).forEach { range ->
                        val cell = searchTexts[index].substring(range.first, range.last + 1)
                        // A cell with no letters, such as a lone dash or number, is not spoken.
                        if (spoken(cell).any { it.isLetter() }) {
                            spoken.add(
                                spoken(cell) to Mark(index, range.first, range.last + 1)
                            )
                        }
                    }
                }
                continue
            }
            if (item is Item.Heading) {
                // A heading is spoken whole, as one sentence.
                val text = spoken(searchTexts[index])
                // The Mark spans the whole heading text.
                if (text.any { it.isLetter() }) spoken.add(text to Mark(index, 0, searchTexts[index].length))
                continue
            }
            // Code blocks and rules are never read aloud.
            if (item is Item.Code || item == Item.Rule) continue
            // Each sentence's start and end become its Mark range within the item's search text.
            PdfSpeech.sentences(searchTexts[index]).forEach { sentence ->
                spoken.add(spoken(sentence.spoken) to Mark(index, sentence.start, sentence.end))
            }
        }
        return spoken
    }

    companion object {
        const val CONTENTS = "Contents"

        /**
         * Code and rule items have no spans, so they carry no links.
         */
        fun spansOf(item: Item): List<HelpDocument.Span> = when (item) {
            is Item.Heading -> item.text
            is Item.Paragraph -> item.text
            is Item.Bullet -> item.text
            is Item.Step -> item.text
            is Item.Row -> item.cells.flatten()
            is Item.Code, Item.Rule -> emptyList()
        }

        /**
         * The separator between a row's cells in its search text.
         */
        const val CELL_BREAK = "\n"

        /**
         * A rule searches as an empty string, and code searches as its raw text.
         */
        fun searchText(item: Item): String = when (item) {
            is Item.Row -> item.cells.joinToString(CELL_BREAK) { HelpDocument.text(it) }
            is Item.Code -> item.text
            Item.Rule -> ""
            else -> HelpDocument.text(spansOf(item))
        }

        /**
         * The range each cell's text occupies within a row's search text, the cells being
         * separated by one [CELL_BREAK] character.
         */
        fun cellRanges(row: Item.Row): List<IntRange> {
            val cells = row.cells
            val ranges = ArrayList<IntRange>(cells.size)
            var offset = 0
            for (cell in cells) {
                // The length must come from HelpDocument.text, exactly as searchText builds the
                // joined string, or every later range would drift.
                val length = HelpDocument.text(cell).length
                ranges.add(offset until offset + length)
                // The extra one assumes CELL_BREAK is a single character. An empty cell yields an
                // empty range, and the next cell starts one past it.
                offset += length + 1 // skip the separator between cells
            }
            return ranges
        }

        /** Text the way it is read aloud: symbols that exist for the eye, spoken. */
        fun spoken(text: String): String = text
            .replace(Regex("""\s*→\s*"""), ", then ")
            .replace("⋮", "three-dot menu")
            .replace(Regex("""\s+"""), " ")
            .trim()
    }
}
