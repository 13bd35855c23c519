package com.quamevio.bastion.library

import java.text.BreakIterator
import java.util.Locale

/**
 * Splits page text into sentences for reading out loud, keeping offsets into the page
 * text.
 */
object PdfSpeech {

    data class Sentence(val start: Int, val end: Int, val spoken: String)

    /**
     * Sentences as `start` inclusive and `end` exclusive, into [pageText], with
     * surrounding whitespace trimmed from each range. `spoken` is the text to say, with
     * broken words mended, marks removed and whitespace collapsed.
     *
     * Standalone number lines (page numbers) are blanked and line breaks become spaces
     * before splitting; every rewrite keeps the length, so offsets stay valid.
     * Pieces without any letter are skipped.
     */
    fun sentences(pageText: String, locale: Locale = Locale.getDefault()): List<Sentence> {
        /**
         * A number line becomes that many spaces, and "\r\n" becomes two, so every index into
         * spoken still matches pageText.
         */
        val spoken = NUMBER_LINE.replace(pageText) { " ".repeat(it.value.length) }
            .replace("\r\n", "  ")
            .replace('\n', ' ')
            .replace('\r', ' ')
        val it = BreakIterator.getSentenceInstance(locale)
        it.setText(spoken)
        val out = ArrayList<Sentence>()
        var start = it.first()
        var end = it.next()
        while (end != BreakIterator.DONE) {
            // Trimming moves only the range ends, so start and stop remain offsets into pageText.
            while (start < end && spoken[start].isWhitespace()) start++
            var stop = end
            while (stop > start && spoken[stop - 1].isWhitespace()) stop--
            if (stop > start) {
                val marred = spoken.substring(start, stop)
                // Join words broken by a hyphen and line break, or by a marker glyph,
                // then drop any remaining markers.
                val sequence = MARKS.replace(BROKEN_WORD.replace(marred, "$1"), "")
                val read = SPACES.replace(sequence, " ").trim()
                // The range covers the trimmed slice of the page. read is the cleaned text and can
                // be shorter than that range.
                if (read.any(Char::isLetter)) out.add(Sentence(start, stop, read))
            }
            // The next sentence starts where this one ended. Its leading whitespace is skipped at
            // the top of the loop.
            start = end
            end = it.next()
        }
        return out
    }

    // A letter followed by a hyphen and whitespace before a lowercase letter, or by a
    // marker glyph (U+0002, U+FFFE, soft hyphen) before a letter.
    private val BROKEN_WORD = Regex("""(\p{L})(?:-\s+(?=\p{Ll})|[\u0002\uFFFE\u00AD]\s*(?=\p{L}))""")
    /**
     * Markers still present after joining, such as those with no letter after them, are removed.
     */
    private val MARKS = Regex("[\\u0002\\uFFFE\\u00AD]")
    private val SPACES = Regex("\\s+")
    /**
     * (?m) lets ^ match at each line start. One to four digits qualify, so "12" alone on a line is
     * blanked but "12345" is kept.
     */
    private val NUMBER_LINE = Regex("(?m)^[ \\t]*\\d{1,4}[ \\t]*(?=\\r?\$)")
}
