package com.quamevio.bastion.library

import com.quamevio.bastion.library.pdfsearch.NormRect
import com.quamevio.bastion.library.pdfsearch.PdfSearchRules

/**
 * Text-selection rules: hit-testing words, a nearest-word fallback, and which end of a
 * selection a grip moves.
 */
object PdfSelectionRules {

    /**
     * Re-anchors the selection for dragging one end: with [front] the first word becomes
     * the focus (the end that moves), otherwise the last word does.
     */
    fun grab(selection: PdfSelection, front: Boolean): PdfSelection =
        if (front) {
            // The anchor moves to the later word and the focus to the earlier one, so dragging the
            // front grip leaves the back end fixed.
            selection.copy(from = selection.last, to = selection.first)
        } else {
            selection.copy(from = selection.first, to = selection.last)
        }

    /**
     * The pair of word indices for the grips: [held] 0 gives (to, from), 1 gives
     * (from, to), anything else the sorted ends.
     */
    fun handleWords(selection: PdfSelection, held: Int?): Pair<Int, Int> = when (held) {
        // Grip 0 lists the focus first and grip 1 the anchor first. With no grip held, the pair is
        // in page order.
        0 -> selection.to to selection.from
        1 -> selection.from to selection.to
        else -> selection.first to selection.last
    }

    /**
     * The word whose rectangle holds (x, y) in page fractions, or -1 — with a little
     * slack so a press just off a word's box still counts.
     */
    fun wordAt(words: List<PdfReadingOrder.Word>, x: Float, y: Float, slack: Float = 0.006f): Int =
        words.indexOfFirst {
            // The first match in list order wins, so where slackened boxes overlap, the earlier
            // word is chosen.
            x >= it.left - slack && x <= it.right + slack &&
                y >= it.top - slack && y <= it.bottom + slack
        }

    /**
     * The word nearest to (x, y) when the press lands between words. Among words whose
     * line spans y, the horizontally nearest wins; if none does, the word with the
     * smallest squared distance. -1 only for an empty page.
     */
    fun nearest(words: List<PdfReadingOrder.Word>, x: Float, y: Float): Int {
        // Checked first because minBy below throws on an empty list.
        if (words.isEmpty()) return -1

        /** Zero when x is inside the word's span, else the distance to the nearer edge. */
        fun across(i: Int): Float =
            maxOf(words[i].left - x, x - words[i].right, 0f)

        fun distance(i: Int): Float {
            // This is the vertical gap to the word's band, zero when y lies inside it. Squared
            // sums avoid a square root, since only the order matters.
            val byLine = maxOf(words[i].top - y, y - words[i].bottom, 0f)
            val byAcross = across(i)
            return byLine * byLine + byAcross * byAcross
        }

        // Words on the touched line take precedence over words on other lines.
        val line = words.indices.filter { y >= words[it].top && y <= words[it].bottom }
        // Ties on the touched line go to the lowest index.
        if (line.isNotEmpty()) return line.minBy(::across)

        // Every word gets a finite distance, so this always yields an index.
        return words.indices.minBy(::distance)
    }

    /** The words' rectangles merged into lines. */
    fun lines(words: List<PdfReadingOrder.Word>): List<NormRect> =
        PdfSearchRules.mergeLines(words.map { NormRect(it.left, it.top, it.right, it.bottom) })
}
