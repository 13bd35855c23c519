// Stand-in for Readium's org.readium.r2.shared.util.tokenizer: splits text into words or sentences
// with the JDK's BreakIterator.
package org.readium.r2.shared.util.tokenizer

import java.text.BreakIterator
import java.util.Locale
import org.readium.r2.shared.util.Language

enum class TextUnit { Character, Word, Sentence, Paragraph }

class DefaultTextContentTokenizer(private val unit: TextUnit, private val language: Language?) {

    /** The ranges of [text] holding each unit, with surrounding whitespace left out. */
    fun tokenize(text: String): List<IntRange> {
        val locale = language?.locale ?: Locale.getDefault()
        val ranges = mutableListOf<IntRange>()
        if (unit == TextUnit.Paragraph) {
            Regex("[^\\n]+").findAll(text).forEach { ranges.add(it.range) }
            return ranges.mapNotNull { trim(text, it) }
        }
        val breaks = when (unit) {
            TextUnit.Character -> BreakIterator.getCharacterInstance(locale)
            TextUnit.Word -> BreakIterator.getWordInstance(locale)
            else -> BreakIterator.getSentenceInstance(locale)
        }
        breaks.setText(text)
        var start = breaks.first()
        var end = breaks.next()
        while (end != BreakIterator.DONE) {
            trim(text, start until end)?.let { ranges.add(it) }
            start = end
            end = breaks.next()
        }
        return ranges
    }

    private fun trim(text: String, range: IntRange): IntRange? {
        var a = range.first
        var b = range.last
        while (a <= b && text[a].isWhitespace()) a++
        while (b >= a && text[b].isWhitespace()) b--
        return if (a <= b) a..b else null
    }
}
