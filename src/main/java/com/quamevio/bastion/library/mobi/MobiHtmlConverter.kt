/*
 * Turns the raw bytes of MOBI HTML into a list of EPUB chapters in a single forward scan, handling
 * tags as they close on '>' and text runs as they appear. Open elements are tracked as counters
 * and stacks, and text collects in a buffer with style spans until a block boundary flushes it
 * into the current chapter. Each emitted block checks the sorted filepos targets that a pre-scan
 * collected, so a chapter starts wherever a link lands or a page break occurred. Once the scan
 * ends, link spans holding byte offsets are rewritten to the keys of the chapters their targets
 * landed in.
 */
package com.quamevio.bastion.library.mobi

import com.quamevio.bastion.library.epub.EpubAlign
import com.quamevio.bastion.library.epub.EpubBlock
import com.quamevio.bastion.library.epub.EpubChapter
import com.quamevio.bastion.library.epub.EpubSpan
import com.quamevio.bastion.library.epub.EpubText
import java.nio.charset.Charset
import java.util.Locale

/**
 * Walks MOBI HTML in one pass and produces the same content model the
 * EPUB structure phase does. Unknown elements are transparent
 * containers and unknown styles are ignored.
 *
 * Pagination: <mbp:pagebreak/> markers and filepos link targets
 * decide where chapters (jump points) start, and filepos links are
 * rewritten to the keys of those chapters.
 */
internal class MobiHtmlConverter(
    private val html: ByteArray,
    private val charset: Charset,
    private val imageFor: (recordIndex: Int) -> String?,
    private val deadlineNanos: Long = System.nanoTime() + DEFAULT_PARSE_BUDGET_NANOS,
) {
    /**
     * Closed chapters in order; each one's key is CHAPTER_PREFIX plus its index at the moment it
     * closed.
     */
    private val chapters = ArrayList<EpubChapter>()
    /**
     * Blocks of the chapter being filled; closeChapter moves them into chapters and starts a fresh
     * list.
     */
    private var current = ArrayList<EpubBlock>()
    /**
     * Counts emitted blocks and section breaks; convert stops reading once it reaches MAX_BLOCKS.
     */
    private var blockCount = 0

    // Link targets (ascending) and the chapter key each target landed
    // in; links are rewritten from raw byte offsets to chapter keys
    // once everything is known.
    private val targets = scanFilepos()
    /**
     * Index of the first target not yet placed; emit only ever moves it forward.
     */
    private var nextTarget = 0
    /**
     * Targets emit has just consumed, waiting for a chapter key; emptied within the same emit
     * call.
     */
    private val pendingTargets = ArrayList<Int>()
    /**
     * Byte offset of each target mapped to the key of the chapter it landed in, read by relink.
     */
    private val targetHref = HashMap<Int, String>()

    // The block under construction.
    private val text = StringBuilder()
    private val spans = ArrayList<EpubSpan>()
    /**
     * Text index where the current style run begins; closeRun writes spans over [runStart,
     * text.length).
     */
    private var runStart = 0
    /**
     * Style flags are nesting counts, so in <b><b>x</b>y</b> the y stays bold until the second
     * close.
     */
    private var bold = 0
    private var italic = 0
    private var underline = 0
    private var mono = 0
    /**
     * filepos byte offset of the open <a>, or null outside a link or when the attribute is missing
     * or not numeric.
     */
    private var linkTarget: Int? = null

    /**
     * kind, ownAlign and headingLevel describe the block being built; flushBlock returns them to a
     * plain paragraph.
     */
    private var kind = Kind.PARAGRAPH
    private var ownAlign: EpubAlign? = null
    private var headingLevel = 0
    /**
     * Copied from the innermost list when an <li> opens and read when that item is emitted.
     */
    private var listOrdered = false
    private var listIndex = 0

    /** Byte offset where the current block starts, used to place
     *  targets; -1 while unknown. */
    private var blockStart = -1

    /**
     * Open div, center and blockquote elements; the innermost one with an alignment sets the
     * alignment of blocks that have none of their own.
     */
    private val containers = ArrayList<Container>()
    /**
     * Open ul and ol lists, innermost last.
     */
    private val lists = ArrayList<ListContext>()
    /**
     * Above zero, text keeps its whitespace and every run gets a monospace span.
     */
    private var preDepth = 0
    /**
     * Above zero, paragraphs are emitted with quote = true.
     */
    private var quoteDepth = 0
    /**
     * Above zero, text and every tag other than the skipped elements themselves are ignored.
     */
    private var skipDepth = 0
    /**
     * Set by pageBreak and consumed by the next emit, which starts a new chapter if the current
     * one has blocks.
     */
    private var splitPending = false

    /** One flag per open <font> tag so every close matches its open,
     *  whether the tag set any style or not. */
    private val fonts = ArrayList<Boolean>()

    /** Monotone counter advanced for every tag token, checked against
     *  the parse deadline so pathological markup cannot stall import. */
    private var tagsSeen = 0

    fun convert(): List<EpubChapter> {
        var i = 0
        val end = html.size
        // Bytes alternate between tags and text runs; once MAX_BLOCKS is reached the rest of the
        // input is left unread.
        while (i < end && blockCount < MAX_BLOCKS) {
            i =
                if (html[i] == LT) {
                    val parsed = tag(i)
                    // tag returns its own start when the markup cannot be parsed, so the '<'
                    // becomes literal text and the scan moves one byte on, e.g. "a < b" is kept as
                    // text.
                    if (parsed > i) parsed else {
                        onText("<", i)
                        i + 1
                    }
                } else {
                    // The whole run up to the next '<' is decoded at once; in an ASCII-compatible
                    // charset such as UTF-8 that byte never occurs inside a multibyte character.
                    val stop = (i until end).firstOrNull { html[it] == LT } ?: end
                    onText(String(html, i, stop - i, charset), i)
                    stop
                }
        }
        // Emit any unfinished block and close the last chapter so trailing content is kept.
        flushBlock()
        if (current.isNotEmpty()) closeChapter()
        // A hr at the very end must not leave a dangling divider.
        val last = chapters.lastOrNull()
        if (last != null && last.blocks.lastOrNull() is EpubBlock.SectionBreak) {
            chapters[chapters.size - 1] = last.copy(blocks = last.blocks.dropLast(1))
        }
        // Chapters with no blocks are dropped without renumbering, so the keys already stored in
        // targetHref still name the right chapters.
        return resolveLinks(chapters.filter { it.blocks.isNotEmpty() })
    }

    // ── Tags ────────────────────────────────────────────────────────────

    private fun tag(start: Int): Int {
        val end = html.size
        var i = start + 1
        if (i >= end) return start
        // The clock is read only on every 1024th tag, where the low ten bits of the counter are
        // zero, which keeps the deadline check cheap.
        if ((++tagsSeen and 0x3ff) == 0 && System.nanoTime() > deadlineNanos) {
            throw MobiFormatException("Could not parse MOBI structure")
        }
        // Comments, declarations and processing instructions are consumed without any effect on
        // the content.
        when (html[i].toInt().toChar()) {
            '!' ->
                if (startsWith(start, "<!--")) {
                    val e = indexOf("-->", start + 4)
                    // An unterminated comment swallows the rest of the document.
                    return if (e < 0) end else e + 3
                } else {
                    // A declaration whose '>' is not found within MAX_TAG_BYTES fails, so its '<'
                    // is treated as text.
                    val gt = indexOfByte(GT, start + 2, MAX_TAG_BYTES)
                    return if (gt >= 0) gt + 1 else start
                }
            '?' -> {
                val gt = indexOfByte(GT, start + 2, MAX_TAG_BYTES)
                return if (gt >= 0) gt + 1 else start
            }
        }
        // Names are ASCII (case-insensitive) by HTML rules; attribute
        // values are read with the file's charset and entity-decoded.
        val closing = html[i] == SLASH
        if (closing) i++
        val nameStart = i
        while (i < end && isNameByte(html[i])) i++
        if (i == nameStart || !html[nameStart].toInt().toChar().isLetter()) return start
        val name =
            String(html, nameStart, i - nameStart, Charsets.ISO_8859_1)
                .lowercase(Locale.ROOT)
        val attrs = HashMap<String, String>()
        var selfClosing = false
        // The whole tag must end within MAX_TAG_BYTES of its '<'; otherwise the tag fails and has
        // no effect.
        val token = minOf(end, start + MAX_TAG_BYTES)
        while (true) {
            while (i < token && isSpace(html[i])) i++
            if (i >= token) return start
            when (html[i]) {
                GT -> {
                    val e = i + 1
                    // Handlers run only once the closing '>' is found, so a tag that fails part
                    // way changes no state.
                    if (closing) closeTag(name) else openTag(name, attrs, selfClosing, start)
                    return e
                }
                SLASH -> {
                    // A '/' marks the tag as self-closing, but a later attribute with a value
                    // clears the flag again, so only a '/' at the end counts, as in <br/>.
                    selfClosing = true
                    i++
                    continue
                }
            }
            val attrStart = i
            // An attribute name ends at whitespace, '=', '>' or '/'.
            while (i < token && !isSpace(html[i]) && html[i] != EQ && html[i] != GT && html[i] != SLASH) i++
            if (i == attrStart) {
                i++ // a stray '=': skip it and keep scanning
                continue
            }
            val attrName = String(html, attrStart, i - attrStart, Charsets.ISO_8859_1).lowercase(Locale.ROOT)
            while (i < token && isSpace(html[i])) i++
            // An unterminated quote fails the whole tag, so the quote
            // cannot swallow the rest of the token.
            fun quotedRun(quote: Byte): String? {
                val v = i + 1
                i = v
                while (i < token && html[i] != quote) i++
                if (i >= token) return null
                return String(html, v, i - v, charset).also { i++ }
            }
            // A bare attribute such as <hr noshade> gets an empty value.
            val value =
                if (i < token && html[i] == EQ) {
                    i++
                    while (i < token && isSpace(html[i])) i++
                    val parsed =
                        when {
                            i < token && html[i] == QUOT -> quotedRun(QUOT) ?: return start
                            i < token && html[i] == APOS -> quotedRun(APOS) ?: return start
                            else -> {
                                val v = i
                                while (i < token && !isSpace(html[i]) && html[i] != GT) {
                                    // An unquoted value stops before "/>", so recindex=00001/>
                                    // yields "00001" and leaves the tag self-closing.
                                    if (html[i] == SLASH && i + 1 < token && html[i + 1] == GT) break
                                    i++
                                }
                                String(html, v, i - v, charset)
                            }
                        }
                    selfClosing = false
                    parsed
                } else {
                    ""
                }
            // When a name repeats, the first value is kept.
            if (attrName !in attrs) attrs[attrName] = MobiEntities.decode(value)
        }
    }

    private fun openTag(
        name: String,
        attrs: Map<String, String>,
        selfClosing: Boolean,
        startOffset: Int,
    ) {
        // Skipped elements nest by count; a self-closing one opens nothing, so it adds no depth.
        when (name) {
            "head", "style", "script", "title", "template", "guide" -> {
                if (!selfClosing) skipDepth++
                return
            }
            "body" -> skipDepth = 0 // recovery for an unclosed head
        }
        if (skipDepth > 0) return

        // CSS2-style page breaks on block-level openers.
        if (pageBreakBefore(attrs) && name in BLOCK_OPENERS) pageBreak()

        when (name) {
            "a" -> {
                // Leading zeros are padding: "0000000049" means byte 49,
                // and all zeros mean offset 0.
                val target = attrs["filepos"]?.trim()?.trimStart('0')?.ifEmpty { "0" }?.toIntOrNull()
                if (!selfClosing) {
                    // The run before the link is closed first so that it does not get the link
                    // span.
                    closeRun()
                    linkTarget = target
                }
            }
            "hr" -> {
                flushBlock()
                sectionBreak()
            }
            "br" -> lineBreak()
            "p", "dd", "dt", "caption" -> openBlock(Kind.PARAGRAPH, alignOf(attrs), startOffset)
            "div" -> {
                flushBlock()
                if (!selfClosing) push(Container(name, alignOf(attrs)))
                // The next block starts at the div's own offset, and onText will not move it, so a
                // filepos pointing at the <div> lands on its first block.
                blockStart = startOffset
            }
            "center" -> {
                flushBlock()
                if (!selfClosing) push(Container(name, EpubAlign.CENTER))
            }
            "h1", "h2", "h3", "h4", "h5", "h6" -> {
                openBlock(Kind.HEADING, alignOf(attrs), startOffset)
                // The second character of the name is the level digit, so h3 gives 3.
                headingLevel = name[1] - '0'
            }
            "blockquote" -> {
                flushBlock()
                if (!selfClosing) {
                    quoteDepth++
                    push(Container(name, alignOf(attrs)))
                }
            }
            "ul", "ol" -> {
                flushBlock()
                if (!selfClosing) {
                    // start=N numbers the first item; malformed values
                    // keep the default, clamped like value= so the
                    // arithmetic cannot overflow.
                    var first = 1
                    attrs["start"]?.trim()?.toIntOrNull()?.let { first = it.coerceIn(0, 1_000_000) }
                    // The counter holds the number before the first item, so start=5 stores 4 and
                    // the first <li> shows 5.
                    lists += ListContext(name == "ol", first - 1)
                }
            }
            "li" -> {
                openBlock(Kind.LIST_ITEM, null, startOffset)
                val ctx = lists.lastOrNull()
                listOrdered = ctx?.ordered ?: false
                // value= resets the counter from this item on; clamped
                // like start= so the arithmetic stays in range.
                val set = attrs["value"]?.trim()?.toIntOrNull()?.coerceIn(0, 1_000_000)
                if (ctx != null && set != null) ctx.counter = set - 1
                // An <li> outside any list is numbered by its value= or else 1.
                listIndex = ctx?.let { it.counter += 1; it.counter } ?: (set ?: 1)
            }
            "pre" -> {
                openBlock(Kind.PRE, null, startOffset)
                // A self-closing <pre/> adds no depth, so the whitespace of later text is still
                // collapsed.
                if (!selfClosing) preDepth++
            }
            "table", "thead", "tbody", "tfoot" -> flushBlock()
            "dl", "tr" -> flushBlock()
            "td", "th" -> openBlock(Kind.PARAGRAPH, alignOf(attrs), startOffset)
            "img" -> image(attrs, startOffset)
            "b", "strong" -> styleChange { bold++ }
            "i", "em", "var", "cite", "dfn" -> styleChange { italic++ }
            "u", "ins" -> styleChange { underline++ }
            "tt", "code", "samp", "kbd" -> styleChange { mono++ }
            // A <font> with a monospace face is monospace; any other
            // <font> is transparent formatting. The flag is pushed
            // unconditionally (bounded) so close tags stay matched.
            "font" ->
                if (selfClosing) {
                    return // <font .../> changes nothing
                } else {
                    val mono =
                        attrs["face"]?.lowercase(Locale.ROOT)?.let {
                            "mono" in it || "courier" in it || "consol" in it
                        } == true
                    // The flag list stops growing at MAX_NESTING; each </font> pops at most one
                    // flag.
                    if (fonts.size < MAX_NESTING) fonts += mono
                    if (mono) styleChange { this.mono++ }
                }
            "mbp:pagebreak" -> pageBreak()
        }
    }

    /**
     * Stray close tags are absorbed: counters are clamped at zero and unmatched containers are
     * ignored.
     */
    private fun closeTag(name: String) {
        when (name) {
            "head", "style", "script", "title", "template", "guide" -> {
                if (skipDepth > 0) skipDepth--
                return
            }
        }
        if (skipDepth > 0) return

        when (name) {
            "p", "dd", "dt", "li", "td", "th", "caption",
            "h1", "h2", "h3", "h4", "h5", "h6",
            -> flushBlock()
            "dl", "tbody", "thead", "tfoot", "table", "tr" -> flushBlock()
            "div" -> {
                flushBlock()
                // Closing a div also closes any containers opened after it and left unclosed.
                popContainer(name)
            }
            "center" -> {
                flushBlock()
                popContainer(name)
            }
            "blockquote" -> {
                flushBlock()
                // popContainer already subtracted the blockquotes opened after this one, so only
                // this one is subtracted here, and only if it was found.
                if (popContainer(name)) quoteDepth = (quoteDepth - 1).coerceAtLeast(0)
            }
            "ol", "ul" -> {
                flushBlock()
                // The innermost list is popped whether it was a ul or an ol.
                lists.removeLastOrNull()
            }
            "pre" -> {
                flushBlock()
                preDepth = (preDepth - 1).coerceAtLeast(0)
            }
            "b", "strong" -> styleChange { bold = (bold - 1).coerceAtLeast(0) }
            "i", "em", "var", "cite", "dfn" -> styleChange { italic = (italic - 1).coerceAtLeast(0) }
            "u", "ins" -> styleChange { underline = (underline - 1).coerceAtLeast(0) }
            "tt", "code", "samp", "kbd" -> styleChange { mono = (mono - 1).coerceAtLeast(0) }
            "font" -> {
                // A popped flag of true means this font had raised the mono count, so it is
                // lowered again.
                if (fonts.removeLastOrNull() == true) {
                    styleChange { mono = (mono - 1).coerceAtLeast(0) }
                }
            }
            "a" -> {
                // The link run is closed while linkTarget is still set, so the link text gets its
                // span.
                closeRun()
                linkTarget = null
            }
        }
    }

    private fun push(container: Container) {
        // Beyond MAX_NESTING, drop the oldest open container instead of
        // growing without bound.
        if (containers.size >= MAX_NESTING) {
            // The oldest container is evicted because it can no longer be closed; a blockquote
            // among them leaves the quote depth with it.
            val evicted = containers.removeAt(0)
            if (evicted.name == "blockquote") quoteDepth = (quoteDepth - 1).coerceAtLeast(0)
        }
        containers += container
    }

    /**
     * Removes the nearest open container with [name] and every
     * container pushed *after* it, taking blockquotes among the later
     * ones off the quote depth. Returns whether a container was found.
     */
    private fun popContainer(name: String): Boolean {
        // Searching from the innermost end means that with nested divs the innermost open one is
        // the one closed.
        val index = containers.indexOfLast { it.name == name }
        if (index < 0) return false
        val blockquotes = (index + 1 until containers.size).count { containers[it].name == "blockquote" }
        containers.subList(index, containers.size).clear()
        quoteDepth = (quoteDepth - blockquotes).coerceAtLeast(0)
        return true
    }

    private fun openBlock(
        kind: Kind,
        align: EpubAlign?,
        offset: Int,
    ) {
        // An unclosed <p> followed by another <p> is ended here, so the two never merge.
        flushBlock()
        this.kind = kind
        ownAlign = align
        blockStart = offset
    }

    /** <br/> stays inside the block: a trailing collapsed space turns
     *  into the newline, otherwise one is appended. */
    private fun lineBreak() {
        if (skipDepth > 0) return
        if (text.isNotEmpty() && text[text.length - 1] == ' ') {
            // Turning a trailing space into the newline keeps lines from ending in a space.
            text[text.length - 1] = '\n'
        } else {
            text.append('\n')
        }
    }

    /** A mbp:pagebreak (or a page-break CSS declaration) ends the block,
     *  adds a section break and starts a new chapter at the next block. */
    private fun pageBreak() {
        flushBlock()
        sectionBreak()
        splitPending = true
    }

    private fun sectionBreak() {
        // The previous block is looked up across the chapter boundary, so a break never opens the
        // book and two page breaks in a row leave a single divider.
        val last = current.lastOrNull() ?: chapters.lastOrNull()?.blocks?.lastOrNull()
        if (last != null && last !is EpubBlock.SectionBreak) {
            current += EpubBlock.SectionBreak
            blockCount += 1
        }
    }

    private fun image(
        attrs: Map<String, String>,
        offset: Int,
    ) {
        // The first of hirecindex, recindex and lorecindex that parses to 1 or more and that
        // imageFor resolves is used; e.g. with no hirecindex and recindex="00003", imageFor(3) is
        // asked. If none resolves, the tag is ignored.
        val path =
            sequenceOf("hirecindex", "recindex", "lorecindex")
                .mapNotNull { attrs[it]?.trim()?.trimStart('0')?.toIntOrNull() }
                .filter { it >= 1 }
                .mapNotNull(imageFor)
                .firstOrNull() ?: return
        // Text before the image is emitted without resetting kind or alignment, so text after the
        // image continues as the same kind of block.
        emitText()
        // The image is placed at its tag offset so a filepos pointing at the tag lands on it.
        emit(EpubBlock.Image(path, attrs["alt"]?.trim().orEmpty()), offset)
    }

    // ── Text ────────────────────────────────────────────────────────────

    /**
     * Appends one text run starting at byte [offset]. Inside <pre> the
     * whitespace is the content.
     */
    private fun onText(
        raw: String,
        offset: Int,
    ) {
        // Leading whitespace is dropped here because the buffer is still empty, and no space is
        // added after a newline from <br>.
        if (skipDepth > 0 || raw.isEmpty()) return
        val decoded = MobiEntities.decode(raw)
        val before = text.length
        if (preDepth > 0) {
            // Line endings inside pre are normalised to '\n'.
            text.append(decoded.replace("\r\n", "\n").replace('\r', '\n'))
        } else {
            // HTML collapsing: any whitespace run becomes one space,
            // never at block starts.
            for (c in decoded) {
                if (c == '\t' || c == '\n' || c == '\u000C' || c == '\r' || c == ' ' || c == '\u00A0') {
                    if (text.isNotEmpty()) {
                        val last = text[text.length - 1]
                        if (last != '\n' && last != ' ') text.append(' ')
                    }
                } else {
                    text.append(c)
                }
            }
        }
        // The first offset that actually adds text becomes the block start, unless openBlock or a
        // div already set one.
        if (text.length > before && blockStart < 0) blockStart = offset
    }

    private inline fun styleChange(change: () -> Unit) {
        // The open run is closed with the old style counts before the change, so text already
        // written keeps its style.
        closeRun()
        change()
    }

    private fun closeRun() {
        val end = text.length
        if (end > runStart) {
            if (bold > 0) spans += EpubSpan(runStart, end, EpubSpan.SpanType.BOLD)
            if (italic > 0) spans += EpubSpan(runStart, end, EpubSpan.SpanType.ITALIC)
            if (underline > 0) spans += EpubSpan(runStart, end, EpubSpan.SpanType.UNDERLINE)
            // Each active style adds its own span over the same range; a link stores its byte
            // offset as FILEPOS plus the number until resolveLinks rewrites it.
            if (mono > 0 || preDepth > 0) spans += EpubSpan(runStart, end, EpubSpan.SpanType.MONOSPACE)
            linkTarget?.let {
                spans += EpubSpan(runStart, end, EpubSpan.SpanType.LINK, FILEPOS + it)
            }
        }
        runStart = end
    }

    private fun flushBlock() {
        emitText()
        kind = Kind.PARAGRAPH
        ownAlign = null
        headingLevel = 0
    }

    private fun emitText() {
        closeRun()
        val raw = text.toString()
        // A buffer that is empty or all whitespace produces no block but is still cleared below.
        val trimStart = raw.indexOfFirst { !it.isWhitespace() }
        if (trimStart >= 0) {
            // <pre> keeps its leading alignment (ASCII art), cutting
            // only the whitespace line(s) containing the opening tag.
            val start =
                if (kind ==
                    Kind.PRE
                ) {
                    // pre starts at the line holding the first visible character, e.g. "\n  x\n"
                    // keeps "  x".
                    raw.lastIndexOf('\n', trimStart) + 1
                } else {
                    trimStart
                }
            val end = raw.indexOfLast { !it.isWhitespace() } + 1
            val value = raw.substring(start, end)
            // Spans are shifted by the trimmed start so their offsets are local to the value.
            val it = EpubText(value, mergeSpans(spans, start, value.length))
            // Alignment comes from the block itself, else the innermost aligned container, else
            // START.
            val align = ownAlign ?: containers.lastOrNull { it.align != null }?.align ?: EpubAlign.START
            val block =
                when (kind) {
                    Kind.HEADING -> EpubBlock.Heading(headingLevel.coerceIn(1, 6), it, align)
                    Kind.LIST_ITEM -> EpubBlock.ListItem(it, listOrdered, listIndex)
                    // pre text becomes a paragraph; its monospace spans carry the difference.
                    Kind.PARAGRAPH, Kind.PRE -> EpubBlock.Paragraph(it, align, quote = quoteDepth > 0)
                }
            // An unknown start is treated as offset 0, so only a target at 0 can open a chapter at
            // this block.
            emit(block, blockStart.coerceAtLeast(0))
        }
        text.setLength(0)
        spans.clear()
        runStart = 0
        blockStart = -1
    }

    private fun emit(
        block: EpubBlock,
        offset: Int,
    ) {
        // e.g. with targets [100, 500], a block at 120 takes 100, closes the current chapter if it
        // has blocks, and maps 100 to the key of the chapter this block goes into.
        var breakBefore = splitPending
        splitPending = false
        // Targets at or before this block's start open a new chapter here.
        while (nextTarget < targets.size && targets[nextTarget] <= offset) {
            pendingTargets += targets[nextTarget++]
            breakBefore = true
        }
        // An empty current chapter is not closed, so a target or break that comes before any block
        // creates no empty chapter.
        if (breakBefore && current.isNotEmpty()) closeChapter()
        if (pendingTargets.isNotEmpty()) {
            // chapters.size is the index current will get when it closes, so the key is valid
            // before that chapter exists.
            val href = hrefOf(chapters.size)
            pendingTargets.forEach { targetHref[it] = href }
            pendingTargets.clear()
        }
        current += block
        blockCount += 1
    }

    private fun closeChapter() {
        // Chapters get an empty title and a key taken from their position.
        chapters += EpubChapter(hrefOf(chapters.size), "", current)
        current = ArrayList()
    }

    private fun hrefOf(index: Int): String = CHAPTER_PREFIX + index

    // ── Link resolution ─────────────────────────────────────────────────

    /** Rewrite internal targets from pending byte offsets to chapter
     *  keys; targetless links become plain text (no dead styling). */
    private fun resolveLinks(chapters: List<EpubChapter>): List<EpubChapter> {
        // With no targets found, no link can resolve; the chapters are returned unchanged.
        if (targetHref.isEmpty() && targets.isEmpty()) return chapters
        return chapters.map { chapter ->
            chapter.copy(
                blocks = chapter.blocks.map(::relink),
            )
        }
    }

    private fun relink(block: EpubBlock): EpubBlock =
        when (block) {
            is EpubBlock.Heading -> block.copy(text = relink(block.text))
            is EpubBlock.Paragraph -> block.copy(text = relink(block.text))
            is EpubBlock.ListItem -> block.copy(text = relink(block.text))
            else -> block
        }

    private fun relink(it: EpubText): EpubText {
        // Text with no link spans is returned as it is.
        if (it.spans.none { s -> s.type == EpubSpan.SpanType.LINK }) return it
        return it.copy(
            spans =
                it.spans.mapNotNull { span ->
                    if (span.type != EpubSpan.SpanType.LINK) {
                        span
                    } else {
                        val key =
                            span.href
                                ?.removePrefix(FILEPOS)
                                ?.toIntOrNull()
                                ?.let { offset -> targetHref[offset] }
                        // A link whose target never landed in a block loses its span, so its text
                        // stays plain.
                        key?.let { span.copy(href = it) }
                    }
                },
        )
    }

    /**
     * Every "filepos=" in the raw bytes is collected, matched without regard to case or tag
     * context; duplicates collapse and the result is sorted ascending.
     */
    private fun scanFilepos(): IntArray {
        val found = HashSet<Int>()
        var i = 0
        while (i < html.size && found.size < MAX_TARGETS) {
            i = indexOfIgnoreCase("filepos", i)
            if (i < 0) break
            i += 7
            while (i < html.size && isSpace(html[i])) i++
            if (i >= html.size || html[i] != EQ) continue
            do {
                i++
            } while (i < html.size && (isSpace(html[i]) || html[i] == QUOT || html[i] == APOS))
            var value = 0L
            var digits = 0
            // Digits accumulate in a Long so a ten-digit value cannot overflow before the range
            // check.
            while (i < html.size && html[i] in DIGIT_0..DIGIT_9 && digits < 10) {
                value = value * 10 + (html[i] - DIGIT_0)
                i++
                digits++
            }
            // At most ten digits are read; values beyond Int range are
            // dropped.
            if (digits > 0 && value <= Int.MAX_VALUE) found += value.toInt()
        }
        return found.toIntArray().sortedArray()
    }

    // ── Attribute helpers ───────────────────────────────────────────────

    private fun alignOf(attrs: Map<String, String>): EpubAlign? {
        // An align attribute wins over the style; from style only the text after "text-align" and
        // its ':' up to ';' counts, so "text-align: center;" gives "center".
        val value =
            attrs["align"]
                ?: attrs["style"]
                    ?.lowercase(Locale.ROOT)
                    ?.substringAfter("text-align", "")
                    ?.substringAfter(':', "")
                    ?.substringBefore(';')
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
        // Any other value gives null, meaning the block takes the alignment of its container.
        return when (value?.trim()?.lowercase(Locale.ROOT)) {
            "left", "start" -> EpubAlign.START
            "right", "end" -> EpubAlign.END
            "center", "middle" -> EpubAlign.CENTER
            "justify" -> EpubAlign.JUSTIFY
            else -> null
        }
    }

    private fun pageBreakBefore(attrs: Map<String, String>): Boolean {
        val style = attrs["style"]?.lowercase(Locale.ROOT) ?: return false
        val prop =
            style
                .substringAfter("page-break-before", "")
                .substringAfter(':', "")
                .substringBefore(';')
                .trim()
        // e.g. "page-break-before: always" gives true; anything else, or no style, gives false.
        return prop == "always" || prop == "page"
    }

    private class Container(
        val name: String,
        val align: EpubAlign?,
    )

    private class ListContext(
        val ordered: Boolean,
        var counter: Int,
    )

    private fun startsWith(
        at: Int,
        s: String,
    ): Boolean {
        /**
         * Each byte is compared with the code of a character, so only ASCII patterns match.
         */
        if (at + s.length > html.size) return false
        for (k in s.indices) if (html[at + k] != s[k].code.toByte()) return false
        return true
    }

    private fun indexOf(
        s: String,
        from: Int,
    ): Int {
        var i = from
        while (i + s.length <= html.size) {
            if (startsWith(i, s)) return i
            i++
        }
        return -1
    }

    private fun indexOfIgnoreCase(
        s: String,
        from: Int,
    ): Int {
        var i = from
        while (i + s.length <= html.size) {
            var match = true
            for (k in s.indices) {
                // ASCII lowercase the byte.
                if ((html[i + k].toInt() or 0x20) != s[k].code) {
                    match = false
                    break
                }
            }
            if (match) return i
            i++
        }
        return -1
    }

    private fun indexOfByte(
        b: Byte,
        from: Int,
        maxScan: Int,
    ): Int {
        // The scan is bounded by maxScan as well as by the end of the input.
        val end = minOf(html.size, from + maxScan)
        for (i in from until end) if (html[i] == b) return i
        return -1
    }

    private fun isNameByte(b: Byte): Boolean {
        val c = b.toInt().toChar()
        // ':' is allowed so that mbp:pagebreak reads as one name.
        return (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') || c == '-' || c == '_' || c == ':'
    }

    private fun isSpace(b: Byte): Boolean = b == SP || b == NL || b == CR || b == TAB || b == FF

    private enum class Kind { PARAGRAPH, HEADING, LIST_ITEM, PRE }

    companion object {
        /** Prefix of synthetic chapter keys. */
        const val CHAPTER_PREFIX = "mobi-s"

        /**
         * Twenty seconds of parsing by default, measured from construction.
         */
        private const val DEFAULT_PARSE_BUDGET_NANOS = 20_000_000_000L

        /** Generous structural ceilings: a real book needs a tiny
         *  fraction of these; a crafted file must not exhaust memory. */
        private const val MAX_BLOCKS = 400_000
        /**
         * Caps how many distinct filepos targets the pre-scan keeps.
         */
        private const val MAX_TARGETS = 100_000
        /**
         * Caps open containers and font flags.
         */
        private const val MAX_NESTING = 64
        /**
         * The longest a tag or declaration may be before it fails.
         */
        private const val MAX_TAG_BYTES = 16 * 1024

        /**
         * Marks a link href that still holds a byte offset rather than a chapter key.
         */
        private const val FILEPOS = "filepos:"
        private const val LT: Byte = 0x3c
        private const val GT: Byte = 0x3e
        private const val SLASH: Byte = 0x2f
        private const val EQ: Byte = 0x3d
        private const val QUOT: Byte = 0x22
        private const val APOS: Byte = 0x27
        private const val SP: Byte = 0x20
        private const val TAB: Byte = 0x09
        private const val NL: Byte = 0x0a
        private const val CR: Byte = 0x0d
        private const val FF: Byte = 0x0c
        private const val DIGIT_0: Byte = 0x30
        private const val DIGIT_9: Byte = 0x39

        /**
         * Only these elements honour a page-break-before style.
         */
        private val BLOCK_OPENERS = setOf("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "center", "table")

        /**
         * Sort + merge identical adjacent spans after shifting to a
         * block-local offset. Internal links are left as-is; they are
         * mapped to chapter keys after emission.
         */
        internal fun mergeSpans(
            spans: List<EpubSpan>,
            shift: Int,
            length: Int,
        ): List<EpubSpan> {
            if (spans.isEmpty()) return emptyList()
            val local =
                spans.mapNotNull { s ->
                    val start = (s.start - shift).coerceIn(0, length)
                    val end = (s.end - shift).coerceIn(0, length)
                    if (end > start) EpubSpan(start, end, s.type, s.href) else null
                }
            // Sorting by type, href and start makes spans that can merge adjacent.
            val sorted = local.sortedWith(compareBy({ it.type }, { it.href.orEmpty() }, { it.start }))
            val merged = ArrayList<EpubSpan>(sorted.size)
            for (s in sorted) {
                val last = merged.lastOrNull()
                // Spans that touch or overlap merge, so BOLD [0, 3) and BOLD [3, 6) become [0, 6).
                if (last != null && last.type == s.type && last.href == s.href && s.start <= last.end) {
                    merged[merged.size - 1] = last.copy(end = maxOf(last.end, s.end))
                } else {
                    merged += s
                }
            }
            // The result is ordered by start position.
            return merged.sortedBy { it.start }
        }
    }
}
