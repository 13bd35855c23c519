package com.quamevio.bastion.library.mobi

import com.quamevio.bastion.database.BookmarkDao
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.HighlightDao
import com.quamevio.bastion.library.epub.EpubBlock
import com.quamevio.bastion.library.epub.EpubBook
import org.json.JSONObject

/**
 * Moves a MOBI document onto the block layout, carrying its reading position,
 * bookmarks and highlights over by text anchor rather than raw index. An old
 * position is re-expressed as the block it pointed at, and old highlights are
 * matched or re-anchored against the new segmentation.
 *
 * Database writes are performed as they are computed. Anything that already
 * fits the new segmentation is left untouched, so an interrupted migration is
 * finished by the next call.
 */
internal class MobiLayoutMigration(
    private val documentDao: DocumentDao,
    private val bookmarkDao: BookmarkDao,
    private val highlightDao: HighlightDao,
) {

    /**
     * Migrates the document's anchors onto its current block reconstruction.
     * Returns the document's reading position, migrated. [legacyText] supplies
     * the plain text of the old reconstruction, if any.
     */
    suspend fun adopt(
        doc: DocumentEntity,
        book: EpubBook,
        legacyText: () -> String?,
    ): Int {
        val items = itemTexts(book)
        // Lazy, so documents whose anchors all fit never normalize every item.
        val normalizedItems by lazy { items.map { normalize(it) } }
        // The old segmentation: the legacy text when there is one, otherwise
        // the book's plain text, split into paragraphs.
        val oldItems by lazy { splitParagraphs(legacyText() ?: MobiBook.plainText(book.chapters)) }

        val now = System.currentTimeMillis()

        val reading = doc.readingPositionJson
        val oldReading = parsePosition(reading)
        // A null position parses to 0, and an empty book still gives the range 0..0, so the clamp
        // never throws. Positions already on the block layout are clamped but not rewritten.
        val migratedReading = if (reading == null || isBlocksLayout(reading)) {
            oldReading.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        } else {
            // The save tags the position with the block layout, so a later call takes the clamp
            // branch and never remaps it twice.
            mapNormalized(oldReading, oldItems, normalizedItems).also {
                documentDao.saveReadingPosition(doc.id, positionJson(it), now)
            }
        }

        bookmarkDao.getForDocument(doc.id).forEach { bookmark ->
            if (isBlocksLayout(bookmark.positionJson)) return@forEach
            val old = parsePosition(bookmark.positionJson)
            bookmarkDao.upsert(
                bookmark.copy(positionJson = positionJson(mapNormalized(old, oldItems, normalizedItems)))
            )
        }

        highlightDao.getForDocument(doc.id).forEach { highlight ->
            if (highlight.kind != "TEXT") return@forEach
            // Same test as reanchor's own check, done first so highlights that already fit never
            // force oldItems, and so never call legacyText.
            val validUnderNew = highlight.itemIndex in items.indices &&
                    highlight.startChar != null && highlight.endChar != null &&
                    highlight.startChar in 0..highlight.endChar &&
                    highlight.endChar <= items[highlight.itemIndex].length &&
                    items[highlight.itemIndex].substring(highlight.startChar, highlight.endChar) ==
                    highlight.snippet
            if (validUnderNew) return@forEach
            // mapNormalized falls back to 0 when nothing matches, so the hint is item 0.
            val hint = if (highlight.itemIndex in oldItems.indices) {
                mapNormalized(highlight.itemIndex, oldItems, normalizedItems)
            } else 0
            val moved = reanchor(
                highlight.itemIndex, highlight.startChar, highlight.endChar,
                highlight.snippet, items, hint,
            ) ?: return@forEach
            val (item, start, end) = moved
            // A snippet found nowhere is stored as item -1 with range 0..0. Unchanged highlights
            // are not written again.
            if (item != highlight.itemIndex ||
                start != highlight.startChar || end != highlight.endChar
            ) {
                highlightDao.upsert(highlight.copy(itemIndex = item, startChar = start, endChar = end))
            }
        }

        return migratedReading
    }

    companion object {
        const val LAYOUT_KEY = "layout"
        const val LAYOUT_BLOCKS = "mobi-blocks"

        private const val POSITION_KEY = "position"
        private const val PROBE_CHARS = 80

        /** Whether a stored position was written against the current layout. */
        fun isBlocksLayout(json: String?): Boolean = json != null && try {
            // optString yields an empty string when the key is absent, so untagged JSON counts as
            // old layout.
            JSONObject(json).optString(LAYOUT_KEY) == LAYOUT_BLOCKS
        } catch (e: Exception) {
            false
        }

        fun positionJson(position: Int): String =
            JSONObject()
                .put(POSITION_KEY, position)
                .put(LAYOUT_KEY, LAYOUT_BLOCKS)
                .toString()

        /** The stored position, or 0 when missing or unreadable. */
        private fun parsePosition(json: String?): Int {
            if (json == null) return 0
            return try {
                // optInt also returns 0 for a non-numeric value.
                JSONObject(json).optInt(POSITION_KEY, 0)
            } catch (e: Exception) {
                0
            }
        }

        /**
         * The reader's flat text-item sequence: each non-blank chapter title is
         * an item, then one item per block (images and section breaks as empty
         * items).
         */
        fun itemTexts(book: EpubBook): List<String> = buildList {
            // Order must match the reader's item indices: the title first, then blocks, with empty
            // strings keeping each slot.
            book.chapters.forEach { chapter ->
                if (chapter.title.isNotBlank()) add(chapter.title)
                chapter.blocks.forEach { block ->
                    add(
                        when (block) {
                            is EpubBlock.Heading -> block.text.text
                            is EpubBlock.Paragraph -> block.text.text
                            is EpubBlock.ListItem -> block.text.text
                            is EpubBlock.Image, EpubBlock.SectionBreak -> ""
                        }
                    )
                }
            }
        }

        /**
         * Splits legacy document text into blocks: runs of 2+ newlines, with
         * parts longer than 4000 chars chunked to 4000 chars, blanks dropped.
         */
        fun splitParagraphs(text: String): List<String> = text
            .split(Regex("\n{2,}"))
            .flatMap { part ->
                if (part.length > 4000) part.chunked(4000) else listOf(part.trim())
            }
            .filter { it.isNotBlank() }

        /**
         * Collapses whitespace runs, so line wrapping differences do not break containment tests.
         */
        private fun normalize(s: String): String =
            s.replace(Regex("\\s+"), " ").trim()

        /** Maps an old-space block index to the new segmentation. */
        fun mapIndex(oldIndex: Int, old: List<String>, items: List<String>): Int =
            mapNormalized(oldIndex, old, items.map(::normalize))

        /**
         * Maps an index in the old segmentation to the block whose text it
         * addressed, by probing with a prefix: an item matches when it contains
         * the probe, or when the probe starts with the item. Among matches the
         * one nearest the proportional guess wins. Untrustworthy probes return
         * 0 — position 0 is safe, a wrong-but-plausible position is not.
         */
        private fun mapNormalized(oldIndex: Int, old: List<String>, items: List<String>): Int {
            // Index 0 maps to 0, and out-of-range indices fall back to 0.
            if (oldIndex <= 0 || oldIndex >= old.size || items.isEmpty()) return 0
            val probe = normalize(old[oldIndex]).take(PROBE_CHARS)
            // Probes under 3 chars would match almost anything.
            if (probe.length < 3) return 0

            // Long math avoids overflow in the product. For example, old index 50 of 100 with 300
            // items gives a guess of 150.
            val guess = (oldIndex.toLong() * items.size / old.size).toInt()
            var best = -1
            for (i in items.indices) {
                val item = items[i]
                if (item.isEmpty()) continue
                val matches = item.contains(probe) ||
                        (item.length >= minOf(probe.length, 8) && probe.startsWith(item.take(PROBE_CHARS)))
                if (!matches) continue
                // The strict comparison keeps the earlier index when two matches are equally far
                // from the guess.
                if (best < 0 || kotlin.math.abs(i - guess) < kotlin.math.abs(best - guess)) best = i
            }
            return if (best >= 0) best else 0
        }

        /**
         * Returns the item index and char range of a highlight under the new
         * segmentation: the nearest item containing the snippet (whitespace
         * flexible), or (-1, 0, 0) when nothing does. Null when the stored
         * position still matches and should be left as is.
         */
        fun reanchor(
            itemIndex: Int,
            start: Int?,
            end: Int?,
            snippet: String,
            items: List<String>,
            hint: Int,
        ): Triple<Int, Int, Int>? {
            val stillValid = itemIndex in items.indices &&
                    start != null && end != null && start in 0..end &&
                    end <= items[itemIndex].length &&
                    items[itemIndex].substring(start, end) == snippet
            if (stillValid) return null

            val words = snippet.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // A blank snippet cannot be located.
            if (words.isEmpty()) return Triple(-1, 0, 0)
            // Escaped words joined by \s+ match across any whitespace change. The range is in raw
            // item text, and its end is exclusive.
            val pattern = Regex(words.joinToString("\\s+") { Regex.escape(it) })

            var best: Triple<Int, Int, Int>? = null
            for (i in items.indices) {
                val m = pattern.find(items[i]) ?: continue
                // Ties keep the item that came first.
                if (best == null || kotlin.math.abs(i - hint) < kotlin.math.abs(best.first - hint)) {
                    best = Triple(i, m.range.first, m.range.last + 1)
                }
            }
            return best ?: Triple(-1, 0, 0)
        }
    }
}
