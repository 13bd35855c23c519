package com.quamevio.bastion.library.readium

import com.quamevio.bastion.library.pdfsearch.SearchPattern
import java.text.Normalizer
import java.util.Locale
import kotlin.ranges.IntRange
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.publication.services.search.StringSearchService

/**
 *  A search algorithm matching folded text, so plain queries ignore case and diacritics.
 *  Regular-expression queries go through [SearchPattern].
 */
class FoldedSearch : StringSearchService.Algorithm {

    override val options: SearchService.Options = SearchService.Options(
        caseSensitive = false,
        diacriticSensitive = false,
        wholeWord = false,
        regularExpression = false,
    )

    override suspend fun findRanges(
        query: String,
        options: SearchService.Options,
        text: String,
        locale: Locale,
    ): List<IntRange> {
        if (options.regularExpression == true) {
            return SearchPattern.compile(query)?.let { SearchPattern.find(it, text) } ?: emptyList()
        }
        return find(query, text)
    }

    /** Folded search text where every folded character maps back to its source index. */
    class Folded(val text: String, val origin: IntArray)

    companion object {

        /**
         *  Lower-cases [s], turns newlines into spaces and drops combining marks left by NFKD decomposition,
         *  recording the source index of every output character.
         */
        internal fun fold(s: String): Folded {
            val out = StringBuilder(s.length)
            var origin = IntArray(s.length + 16)
            var count = 0
            fun put(c: Char, i: Int) {
                if (count == origin.size) origin = origin.copyOf(origin.size * 2)
                out.append(c)
                origin[count++] = i
            }

            for (i in s.indices) {
                val c = s[i]
                when {
                    c == '\n' -> put(' ', i)
                    c < 0x80.toChar() -> put(c.lowercaseChar(), i)
                    else ->
                        Normalizer.normalize(c.toString(), Normalizer.Form.NFKD)
                            .forEach { d ->
                                if (Character.getType(d) != Character.NON_SPACING_MARK.toInt()) put(d.lowercaseChar(), i)
                            }
                }
            }
            return Folded(out.toString(), origin.copyOf(count))
        }

        fun find(query: String, text: String): List<IntRange> {
            val q = fold(query).text
            if (q.isEmpty()) return emptyList()

            val t = fold(text)
            val out = mutableListOf<IntRange>()
            var from = 0
            while (true) {
                val i = t.text.indexOf(q, from)
                if (i < 0) break

                // Extend the match over combining marks that follow it in the original text.
                var end = t.origin[i + q.length - 1]
                while (end + 1 < text.length &&
                    Character.getType(text[end + 1]) == Character.NON_SPACING_MARK.toInt()
                ) end += 1
                out.add(t.origin[i].rangeTo(end))
                from = i + q.length
            }
            return out
        }
    }
}
