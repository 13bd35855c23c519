/*
 * Turns EPUB text runs into Compose annotated strings and paints background fills over them.
 * `annotate` maps the parsed spans to font styles and clickable links. `marked` then applies
 * `withHighlights` first and `withSearch` second, so find-hit fills are added after highlight
 * fills on the same characters. Both painters copy the input, clamp every range to the text length
 * and return the input unchanged when there is nothing to paint. `epubTextAlign` maps a block's
 * alignment to a Compose `TextAlign`.
 */
package com.quamevio.bastion.library

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.library.epub.EpubAlign
import com.quamevio.bastion.library.epub.EpubSpan
import com.quamevio.bastion.library.epub.EpubText
import com.quamevio.bastion.library.pdfsearch.CurrentFill
import com.quamevio.bastion.library.pdfsearch.MatchFill
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import com.quamevio.bastion.library.textsearch.TextSearchState

// The old reader's text: EPUB spans to styles, then highlights and find hits painted over them.

private val HighlightFill = Color(0x66F2C84B)

/** [text] with the character ranges of its TEXT highlights painted. */
fun withHighlights(text: AnnotatedString, rows: List<HighlightEntity>): AnnotatedString {
    // With no rows, the same instance comes back and no copy is built.
    if (rows.isEmpty()) return text
    return buildAnnotatedString {
        append(text)
        for (row in rows) {
            // A row without a start is skipped by `continue`. The start is clamped into the text,
            // so a start of -5 becomes 0.
            val from = (row.startChar ?: continue).coerceIn(0, text.length)
            // The end is clamped to at least `from`, so an inverted row (start 10, end 4) gives an
            // empty range and paints nothing.
            val to = (row.endChar ?: continue).coerceIn(from, text.length)
            if (to > from) addStyle(SpanStyle(background = HighlightFill), from, to)
        }
    }
}

/** [text] with its find hits painted, the current one in its own colour. */
fun withSearch(text: AnnotatedString, matches: List<TextSearchMatch>?, current: TextSearchMatch?): AnnotatedString {
    // Null covers an item that has no entry in the found map; in that case, and for an empty list,
    // the text is returned as is.
    if (matches.isNullOrEmpty()) return text
    return buildAnnotatedString {
        append(text)
        for (m in matches) {
            val from = m.start.coerceIn(0, text.length)
            val to = m.end.coerceIn(from, text.length)
            // The match is compared to `current` with `==`, so the one equal to the current match
            // gets `CurrentFill` and every other match gets `MatchFill`.
            if (to > from) addStyle(SpanStyle(background = if (m == current) CurrentFill else MatchFill), from, to)
        }
    }
}

/** Item [index]'s text with its highlights and then its find hits painted. */
fun marked(
    found: Map<Int, List<TextSearchMatch>>,
    search: TextSearchState,
    highlights: State<List<HighlightEntity>>,
    text: AnnotatedString,
    index: Int,
): AnnotatedString = withSearch(
    withHighlights(text, highlights.value.filter { it.kind == HighlightEntity.KIND_TEXT && it.itemIndex == index }),
    found[index],
    search.currentMatch,
)

/** An EPUB text run with its spans as styles; a link is clickable and goes to [onInternalLink]. */
fun annotate(text: EpubText, color: Color, onInternalLink: (String) -> Unit): AnnotatedString = buildAnnotatedString {
    append(text.text)
    for (span in text.spans) {
        val from = span.start.coerceIn(0, text.text.length)
        val to = span.end.coerceIn(from, text.text.length)
        // Spans that are empty or inverted after clamping add no style.
        if (to <= from) continue
        when (span.type) {
            EpubSpan.SpanType.BOLD -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), from, to)
            EpubSpan.SpanType.ITALIC -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), from, to)
            EpubSpan.SpanType.UNDERLINE -> addStyle(SpanStyle(textDecoration = TextDecoration.Underline), from, to)
            EpubSpan.SpanType.MONOSPACE -> addStyle(SpanStyle(fontFamily = FontFamily.Monospace), from, to)
            EpubSpan.SpanType.LINK -> {
                addStyle(SpanStyle(color = color, textDecoration = TextDecoration.Underline), from, to)
                // A LINK span without an href still looks like a link, but `continue` skips the
                // clickable annotation.
                val href = span.href ?: continue
                // The href is both the annotation tag and the value handed to the callback on a
                // tap.
                addLink(LinkAnnotation.Clickable(href) { onInternalLink(href) }, from, to)
            }
        }
    }
}

/**
 * `START` and any other value not listed here fall through to `Start`.
 */
fun epubTextAlign(align: EpubAlign): TextAlign = when (align) {
    EpubAlign.CENTER -> TextAlign.Center
    EpubAlign.END -> TextAlign.End
    EpubAlign.JUSTIFY -> TextAlign.Justify
    else -> TextAlign.Start
}
