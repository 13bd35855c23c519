package com.quamevio.bastion.library.readium

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.content
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.DefaultTextContentTokenizer
import org.readium.r2.shared.util.tokenizer.TextUnit

/**
 * Feeds Read Aloud from a Readium publication, sentence by sentence. Each sentence carries its
 * own [Locator], which is what gets highlighted while it is spoken.
 */
class ReadiumAloudText(book: ReadiumBook) : AloudText {
    private val book = book
    private val bookLanguage = book.publication.metadata.language
    override val language = bookLanguage?.locale
    // The chapter last opened or jumped to, so later pieces from it don't jump the view again.
    private var shownChapter = -1
    // The navigator the marks were last laid on: a different one means the book was re-rendered.
    private var shownOn: Any? = null

    override suspend fun open(from: Any?): AloudText.Feed? {
        // A given place keeps only its href; its locations and text are dropped. Without one,
        // start at the first visible element, or else at the book's current locator.
        val place = from as? Locator
        val at = place?.copy(locations = Locator.Locations(), text = Locator.Text())
            ?: runCatching { book.navigator?.firstVisibleElementLocator() }.getOrNull()
            ?: book.locator
        val items = book.publication.content(at)?.iterator() ?: return null
        // Starting from the current chapter keeps the first pieces from jumping the view.
        shownChapter = book.chapter
        return object : AloudText.Feed {
            override suspend fun next(): List<AloudText.Piece>? {
                while (items.hasNext()) {
                    val element = items.next() as? Content.TextElement ?: continue
                    val pieces = withContext(Dispatchers.Default) { split(element) }
                    // Elements that yield no sentences are skipped, so null means the content is
                    // used up.
                    if (pieces.isNotEmpty()) return pieces
                }
                return null
            }
        }
    }

    /**
     * Splits a text element into sentences, each with a locator whose text is that sentence
     * and up to [CONTEXT] characters around it.
     */
    private fun split(element: Content.TextElement): List<AloudText.Piece> =
        element.segments.flatMap { segment ->
            val whole = segment.text
            // A segment's own language overrides the book's; with neither, the tokenizer gets
            // null.
            val tongue = segment.attributes
                .firstOrNull { it.key == Content.AttributeKey.LANGUAGE }
                ?.value as? Language ?: bookLanguage
            DefaultTextContentTokenizer(unit = TextUnit.Sentence, language = tongue)
                .tokenize(whole)
                .map { range ->
                    val piece = whole.substring(range)
                    // The segment's own highlight can cover more than this one sentence, so each
                    // sentence gets a highlight of its own.
                    val before = if (range.first == 0) segment.locator.text.before
                    else whole.substring((range.first - CONTEXT).coerceAtLeast(0), range.first)
                    // Range ends are inclusive, so the after-text starts at last + 1: a sentence
                    // at 0..9 in a 200-character segment takes after-text from 10 to 60.
                    val after = whole.substring(range.last + 1, (range.last + 1 + CONTEXT).coerceAtMost(whole.length))
                    val place = segment.locator.copy(
                        text = Locator.Text(
                            before = before?.takeIf { it.isNotEmpty() },
                            highlight = piece,
                            after = after.takeIf { it.isNotEmpty() },
                        ),
                    )
                    AloudText.Piece(piece, place)
                }
        }

    override suspend fun startIndex(from: Any?, pieceAt: suspend (Int) -> AloudText.Piece?): Int {
        val place = from as? Locator ?: return 0
        // Text is matched without whitespace.
        val highlight = place.text.highlight.stripWhitespace().take(60)
        if (highlight.isEmpty()) return 0
        // Collect the leading pieces from the place's own resource (href without fragment).
        val href = place.href.removeFragment()
        val tail = StringBuilder()
        val starts = ArrayList<Int>()
        var i = 0
        while (true) {
            val piece = pieceAt(i) ?: break
            // Stops at the first piece from another resource; fragments are ignored, so anchors
            // within one file still count.
            if (!(piece.place as Locator).href.removeFragment().isEquivalent(href)) break
            // Each piece's start offset in the joined text, so a match offset maps back to a piece
            // index.
            starts += tail.length
            tail.append(piece.text.stripWhitespace())
            i++
        }
        // Look for the highlight preceded by its lead-in, strictest first: the longest lead-in,
        // then shorter ones, then the highlight alone.
        val before = place.text.before.stripWhitespace()
        // A lead-in of 0 is the empty string, so the last try matches the highlight alone.
        for (count in listOf(60, 30, 15, 0)) {
            val entry = before.takeLast(count)
            // Matching entry and highlight together ties the hit to its lead-in, and adding the
            // entry's length moves the index to where the highlight starts: a lead-in of 15 found
            // at offset 40 gives 55.
            val index = tail.indexOf(entry + highlight).takeIf { it >= 0 }?.plus(entry.length)
                ?: continue
            // The last piece starting at or before the match.
            return starts.indexOfLast { it <= index }.coerceAtLeast(0)
        }
        return 0
    }

    private fun String?.stripWhitespace() = orEmpty().filterNot { it.isWhitespace() }

    override fun rebuilt(): Boolean {
        val navigator = book.navigator ?: return false
        // Compared by identity; the first call with a navigator always reports a rebuild.
        val rebuilt = navigator !== shownOn
        shownOn = navigator
        return rebuilt
    }

    override suspend fun show(piece: AloudText.Piece, follow: Boolean, force: Boolean): AloudText.Follow? {
        val place = piece.place as Locator
        val navigator = book.navigator ?: return null
        val chapter = book.chapterOf(place.href)
        // Jump to the piece's chapter when it isn't the current one, unless an earlier piece of
        // that chapter already jumped there; force jumps regardless.
        if ((follow || force) && chapter >= 0 && chapter != book.chapter &&
            (chapter != shownChapter || force)
        ) {
            navigator.go(place, animated = false)
            // Give the freshly loaded chapter a moment before marking it.
            delay(300)
        }
        // Recorded even when no jump was made, so later pieces of this chapter do not jump again.
        shownChapter = chapter
        // The group holds only this one mark, so the previous piece's mark is replaced.
        navigator.applyDecorations(
            listOf(
                Decoration(
                    id = "read-aloud",
                    locator = place,
                    style = Decoration.Style.Highlight(ReadAloud.TINT, isActive = true),
                ),
            ),
            group = ReadAloud.GROUP,
        )
        // Up to four tries, each after a short wait, asking the page where the mark ended up.
        repeat(4) {
            delay(150L)
            // A failed evaluation counts as an empty verdict, not an error.
            val verdict = runCatching {
                navigator.evaluateJavascript(
                    ReadAloud.followScript(force, book.pageHeightPx),
                )
            }.getOrNull() ?: ""
            // Order matters: a verdict holding several words counts as "away" first, then "moved".
            // An empty verdict means another try.
            when {
                "away" in verdict -> return AloudText.Follow.AWAY
                "moved" in verdict -> return AloudText.Follow.MOVED
                "shown" in verdict -> return AloudText.Follow.SHOWN
            }
        }
        // Four tries without a recognised verdict give null.
        return null
    }

    override fun unmark() {
        // Clears the read-aloud marks from the book's scope.
        val navigator = book.navigator ?: return
        // Launched without waiting, so the marks may still show when this returns.
        book.scope.launch { navigator.applyDecorations(emptyList(), group = ReadAloud.GROUP) }
    }

    override fun here() = book.locator

    private companion object {
        /** Characters of context kept on each side of a sentence. */
        const val CONTEXT = 50
    }
}
