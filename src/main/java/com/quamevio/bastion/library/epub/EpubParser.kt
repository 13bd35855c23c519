/*
 * Opens an EPUB zip, follows container.xml to the package and takes the title, manifest and spine
 * from it; a title-only parse stops there. A full parse collects chapter titles from the nav
 * document, falling back to the NCX only when the nav gave none. It then lays each distinct spine
 * document out through `Blocks`. `Blocks` walks the jsoup DOM depth-first into one shared text and
 * span buffer, and every block-level element flushes that buffer into a single `EpubBlock`.
 * `resolve` turns every relative href into the zip-entry path that serves as chapter key, link
 * target and image name.
 */
package com.quamevio.bastion.library.epub

import com.quamevio.bastion.library.mobi.MobiBook
import java.io.File
import java.net.URLDecoder
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser

/**
 * Reads an EPUB (OCF container, OPF package, spine, nav or NCX contents) into the
 * [EpubBook] block model. Chapter hrefs are zip entry paths; internal LINK spans name the
 * target chapter's href, image blocks the zip entry of the picture.
 */
object EpubParser {

    /**
     * @param withChapters false reads only the package (title); true also lays out
     * every spine document into blocks.
     * @throws EpubUnsupportedException when the file is no readable EPUB.
     */
    fun parse(path: String, withChapters: Boolean): EpubBook {
        // Any failure to open the file as a zip is rethrown as an unsupported EPUB, keeping the
        // cause.
        val zip = try {
            ZipFile(File(path))
        } catch (e: Exception) {
            throw EpubUnsupportedException("Not an EPUB file", e)
        }
        // `use` closes the zip after reading, also when `read` throws.
        return zip.use { read(it, path, withChapters) }
    }

    /** The book's text, blocks joined by blank lines. */
    fun extractPlainText(path: String): String = MobiBook.plainText(parse(path, true).chapters)

    private fun read(zip: ZipFile, path: String, withChapters: Boolean): EpubBook {
        // Reads a whole entry as UTF-8; a missing entry gives null.
        fun text(name: String): String? = zip.getEntry(name)?.let { e -> zip.getInputStream(e).use { String(it.readBytes(), Charsets.UTF_8) } }
        val container = text("META-INF/container.xml") ?: throw EpubUnsupportedException("Not an EPUB file (no container)")
        // The first `rootfile` carrying a full-path wins. That path is relative to the zip root
        // and is the base for the package's hrefs.
        val opfPath = Jsoup.parse(container, "", Parser.xmlParser()).selectFirst("rootfile[full-path]")?.attr("full-path")
            ?: throw EpubUnsupportedException("Not an EPUB file (no package)")
        val opf = Jsoup.parse(text(opfPath) ?: throw EpubUnsupportedException("EPUB package is missing"), "", Parser.xmlParser())
        // Only the local name after any prefix is compared, so both `dc:title` and a bare `title`
        // count; the first match wins and a missing title gives "".
        val title = opf.select("metadata > *").firstOrNull { it.normalName().substringAfter(':') == "title" }?.text()?.trim().orEmpty()
        // `associate` keeps the last item when two items share an id.
        val manifest = opf.select("manifest > item").associate { it.attr("id") to it }
        // Itemrefs without a matching manifest item are dropped, and hrefs are resolved against
        // the package's folder.
        val spine = opf.select("spine > itemref").mapNotNull { manifest[it.attr("idref")]?.let { item -> resolve(opfPath, item.attr("href")) } }
        // This check runs before the title-only return, so a title-only parse still rejects a book
        // without content.
        if (spine.isEmpty()) throw EpubUnsupportedException("EPUB has no readable content")
        if (!withChapters) return EpubBook(title, path, emptyList())

        val titles = HashMap<String, String>()
        manifest.values.firstOrNull { "nav" in it.attr("properties").split(' ') }?.let { nav ->
            val navPath = resolve(opfPath, nav.attr("href"))
            val doc = Jsoup.parse(text(navPath) ?: "", "", Parser.xmlParser())
            // The nav marked `epub:type="toc"` is preferred; otherwise the first nav is used.
            val toc = doc.select("nav").firstOrNull { it.attr("epub:type") == "toc" } ?: doc.selectFirst("nav")
            // Keys drop the fragment, and `putIfAbsent` keeps the first link per file, so a
            // chapter's title is its first contents entry.
            toc?.select("a[href]")?.forEach { a -> titles.putIfAbsent(resolve(navPath, a.attr("href")).substringBefore('#'), a.text().trim()) }
        }
        if (titles.isEmpty()) {
            manifest[opf.selectFirst("spine")?.attr("toc")]?.let { ncx ->
                val ncxPath = resolve(opfPath, ncx.attr("href"))
                Jsoup.parse(text(ncxPath) ?: "", "", Parser.xmlParser()).select("navPoint").forEach { p ->
                    val src = p.selectFirst("content")?.attr("src") ?: return@forEach
                    titles.putIfAbsent(resolve(ncxPath, src).substringBefore('#'), p.selectFirst("navLabel")?.text()?.trim().orEmpty())
                }
            }
        }
        // `distinct` turns a file listed twice in the spine into one chapter, and spine files
        // missing from the zip are skipped.
        val chapters = spine.distinct().mapNotNull { href ->
            val html = text(href) ?: return@mapNotNull null
            // Chapters are parsed with the HTML parser, not the XML one. The spine set limits
            // which links become LINK spans.
            val blocks = Blocks(href, spine.toSet()).apply { walk(Jsoup.parse(html).body()) }.done()
            EpubChapter(href, titles[href].orEmpty(), blocks)
        }
        return EpubBook(title, path, chapters)
    }

    /** [href] (relative to the entry [base]) as a zip entry path, fragment kept. */
    private fun resolve(base: String, href: String): String {
        val (file, fragment) = href.substringBefore('#') to href.substringAfter('#', "")
        // Percent-decoding runs only when a '%' is present. '+' is escaped first because
        // `URLDecoder` would turn it into a space, and a malformed escape leaves the raw name.
        val decoded = if ('%' in file) runCatching { URLDecoder.decode(file.replace("+", "%2B"), "UTF-8") }.getOrDefault(file) else file
        val dir = base.substringBeforeLast('/', "")
        val parts = ArrayList<String>()
        // Tracing base "OEBPS/text/c.xhtml" with href "../img/a%20b.jpg": the parts become OEBPS,
        // img, "a b.jpg", giving "OEBPS/img/a b.jpg". A ".." above the root is dropped.
        for (p in ("$dir/$decoded").split('/')) when (p) {
            "", "." -> {}
            ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
            else -> parts += p
        }
        val joined = parts.joinToString("/")
        return if (fragment.isEmpty()) joined else "$joined#$fragment"
    }

    /** Lays one XHTML body out into blocks. */
    private class Blocks(private val href: String, private val chapters: Set<String>) {
        /**
         * Finished blocks, in document order.
         */
        private val out = ArrayList<EpubBlock>()
        private val text = StringBuilder()
        private val spans = ArrayList<EpubSpan>()
        /**
         * The heading level for the pending block; 0 means it is not a heading.
         */
        private var heading = 0
        /**
         * The pending list item as (ordered, number); null means the text is not a list item.
         */
        private var listItem: Pair<Boolean, Int>? = null
        private var align = EpubAlign.START
        /**
         * These two are nesting depths: a quote depth above zero marks paragraphs as quoted, and a
         * pre depth above zero keeps whitespace.
         */
        private var quote = 0
        private var pre = 0

        fun done(): List<EpubBlock> {
            flush()
            return out
        }

        fun walk(el: Element) {
            for (node in el.childNodes()) visit(node)
        }

        private fun visit(node: Node) {
            if (node is TextNode) {
                // Outside `pre`, every whitespace run collapses to one space.
                val s = if (pre > 0) node.wholeText else node.wholeText.replace(WS, " ")
                // Leading whitespace is dropped at the buffer start, after a line break or after a
                // space, so "a " followed by " b" gives "a b" rather than a double space.
                val atStart = text.isEmpty() || text.last() == '\n' || text.last() == ' '
                text.append(if (pre == 0 && atStart) s.trimStart() else s)
                return
            }
            val el = node as? Element ?: return
            when (val name = el.normalName()) {
                "script", "style", "head" -> {}
                "h1", "h2", "h3", "h4", "h5", "h6" -> block(el) { heading = name[1] - '0' }
                "p", "div", "section", "article", "aside", "figure", "figcaption", "dd", "dt", "td", "th", "caption", "header", "footer" ->
                    block(el) {}
                "blockquote" -> {
                    // Flushing before and after keeps quoted paragraphs apart from the text around
                    // them; the depth counter handles nested quotes.
                    flush(); quote++; walk(el); flush(); quote--
                }
                "pre" -> {
                    // Inside `pre`, `flush` trims only the end, so indentation survives.
                    flush(); pre++; walk(el); flush(); pre--
                }
                "ol", "ul" -> {
                    flush()
                    // A missing or non-numeric `start` counts from 1. Unordered lists advance `n`
                    // too, but their items carry false, so the number goes unused.
                    var n = el.attr("start").toIntOrNull() ?: 1
                    for (li in el.children()) {
                        // Children that are not `li` are laid out like any other node.
                        if (li.normalName() != "li") { visit(li); continue }
                        block(li) { listItem = (name == "ol") to n++ }
                    }
                }
                "li" -> block(el) { listItem = false to 1 }
                "hr" -> {
                    // The pending text is flushed first, so the break falls between blocks.
                    flush(); out += EpubBlock.SectionBreak
                }
                "br" -> text.append('\n')
                "img", "image" -> {
                    // The source is looked up in `src`, then `xlink:href` (SVG images), then
                    // `href`; an image with none of them is ignored.
                    val src = el.attr("src").ifEmpty { el.attr("xlink:href").ifEmpty { el.attr("href") } }
                    if (src.isNotEmpty()) {
                        flush()
                        // The image is resolved against the chapter with its fragment dropped, and
                        // flushed text keeps it apart as its own block.
                        out += EpubBlock.Image(resolve(href, src).substringBefore('#'), el.attr("alt"))
                    }
                }
                "b", "strong" -> styled(el, EpubSpan.SpanType.BOLD)
                "i", "em", "cite", "var", "dfn" -> styled(el, EpubSpan.SpanType.ITALIC)
                "u", "ins" -> styled(el, EpubSpan.SpanType.UNDERLINE)
                "code", "tt", "kbd", "samp" -> styled(el, EpubSpan.SpanType.MONOSPACE)
                "a" -> {
                    // Hrefs with a scheme before any '#' are ignored. Fragment-only hrefs point at
                    // this chapter, and any other is resolved; a link becomes a LINK span only
                    // when its target is a spine document, otherwise just its text is kept.
                    val target = el.attr("href").takeIf { it.isNotEmpty() && ':' !in it.substringBefore('#') }
                        ?.let { if (it.substringBefore('#').isEmpty()) href else resolve(href, it).substringBefore('#') }
                        ?.takeIf { it in chapters }
                    if (target == null) walk(el) else styled(el, EpubSpan.SpanType.LINK, target)
                }
                else -> walk(el)
            }
        }

        /**
         * The span covers exactly the text that the element's children appended. Nested styles
         * therefore give overlapping spans, and elements that added no text record none.
         */
        private fun styled(el: Element, type: EpubSpan.SpanType, link: String? = null) {
            val start = text.length
            walk(el)
            if (text.length > start) spans += EpubSpan(start, text.length, type, link)
        }

        /**
         * The order matters: text gathered before the element is flushed under the old state, and
         * only then are the new kind and alignment set. An element without its own alignment keeps
         * the current one.
         */
        private inline fun block(el: Element, setup: () -> Unit) {
            flush()
            setup()
            align = alignOf(el) ?: align
            walk(el)
            flush()
            // Resetting after the element keeps its kind from leaking onto the text that follows
            // it.
            heading = 0
            listItem = null
            align = EpubAlign.START
        }

        /** Emits the text gathered so far as one block; the block kind is used up only when text was there. */
        private fun flush() {
            val raw = text.toString()
            val s = if (pre > 0) raw.trimEnd() else raw.trim()
            // `shift` is the number of leading characters that trimming removed, used to move the
            // span offsets. For raw "  Hello" with a span of 2..7, s is "Hello", shift is 2 and
            // the span becomes 0..5.
            val shift = raw.indexOf(s).coerceAtLeast(0)
            if (s.isNotEmpty()) {
                val t = EpubText(s, spans.mapNotNull { sp ->
                    val a = (sp.start - shift).coerceIn(0, s.length)
                    val b = (sp.end - shift).coerceIn(0, s.length)
                    // Spans that lay wholly in the trimmed whitespace are dropped.
                    if (b > a) sp.copy(start = a, end = b) else null
                })
                val item = listItem
                // A heading level takes precedence over a list item, and a list item over a
                // paragraph.
                out += when {
                    heading > 0 -> EpubBlock.Heading(heading, t, align)
                    item != null -> EpubBlock.ListItem(t, item.first, item.second)
                    else -> EpubBlock.Paragraph(t, align, quote > 0)
                }
                heading = 0
                listItem = null
                align = EpubAlign.START
            }
            // The buffer and spans are cleared even when nothing was emitted.
            text.setLength(0)
            spans.clear()
        }

        private fun alignOf(el: Element): EpubAlign? {
            val v = el.attr("align").ifEmpty {
                // The `align` attribute is checked first. Otherwise the value between
                // "text-align", ':' and ';' in the style is taken, so "color:red; TEXT-ALIGN:
                // Center" gives CENTER.
                el.attr("style").lowercase().substringAfter("text-align", "").substringAfter(':', "").substringBefore(';')
            }.trim().lowercase()
            // Unknown values return null, and the caller then keeps the alignment it already has.
            return when (v) {
                "center" -> EpubAlign.CENTER
                "right", "end" -> EpubAlign.END
                "justify" -> EpubAlign.JUSTIFY
                "left", "start" -> EpubAlign.START
                else -> null
            }
        }

        private companion object {
            val WS = Regex("\\s+")
        }
    }
}
