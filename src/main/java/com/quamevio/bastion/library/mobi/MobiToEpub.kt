package com.quamevio.bastion.library.mobi

import com.quamevio.bastion.library.convert.EpubWriter
import java.io.ByteArrayOutputStream
import java.io.File
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Entities
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser

/**
 * Writes MOBI files out as EPUB, using the raw-markup text decoded by
 * [MobiTextDecoder].
 *
 * `filepos` is a byte offset into the decoded text. Every link target becomes a
 * `<a id="fpN"></a>` before the text is split at page breaks, and links are
 * resolved to a chapter file by that target id.
 *
 * Presentational attributes (`bgcolor`, `border`, `height`, `width`,
 * monospace `face`) are turned into inline CSS. Namespaced tags are unwrapped
 * so their text survives.
 *
 * Encrypted, KF8-only and textless books are declined, and the caller keeps the
 * file untouched.
 */
internal object MobiToEpub {

    /**
     * Part of the output file name; files written with another value are
     * deleted and regenerated.
     */
    private const val FORMAT = 6

    /**
     * The converted file [convert] writes for [mobi] under [cacheDir].
     */
    fun written(mobi: File, cacheDir: File): File = File(File(cacheDir, "readium-mobi"),
        "v$FORMAT-${mobi.length()}-${mobi.lastModified()}-${mobi.name.hashCode()}.epub")

    /** @return the EPUB written under [cacheDir], or null when the file is not convertible. */
    fun convert(mobi: File, cacheDir: File): File? {
        val outDir = File(cacheDir, "readium-mobi").apply { mkdirs() }
        val out = written(mobi, cacheDir)
        if (out.isFile && out.length() > 0) return out

        // Drop files written by other format versions.
        outDir.listFiles()?.filterNot { it.name.startsWith("v$FORMAT-") }?.forEach { it.delete() }
        return runCatching {
            PdbFile.open(mobi).use { pdb ->
                // No partial file ever holds the final name: it is written under ".part" and renamed.
                write(pdb, mobi.nameWithoutExtension, File(outDir, "${out.name}.part"))
                    ?.renameTo(out)
                // Null when the book is declined or the rename fails; any exception also yields
                // null.
                out.takeIf { it.isFile }
            }
        }.getOrNull()
    }

    /**
     * Whether [mobi] falls in the range [convert] writes out at all.
     */
    fun canWriteOut(mobi: File): Boolean = runCatching {
        PdbFile.open(mobi).use { pdb ->
            if (pdb.type != "BOOKMOBI" || pdb.recordCount < 2) return@runCatching false
            val header = MobiHeader.parse(pdb.record(0, 1048576))
            // Same checks as write, so this agrees with whether convert produces a file.
            header.encryption == 0 && !header.isKf8Only && header.textRecordCount >= 1
        }
    }.getOrDefault(false)

    /** @return the written file, or null when the content is out of scope. */
    private fun write(pdb: PdbFile, fallbackTitle: String, target: File): File? {
        if (pdb.type != "BOOKMOBI" || pdb.recordCount < 2) return null
        val header = MobiHeader.parse(pdb.record(0, 1048576))
        // Encrypted, KF8-only and textless books are declined.
        if (header.encryption != 0 || header.isKf8Only || header.textRecordCount < 1) return null

        val charset = MobiHeader.charsetFor(header.encoding)
        val rawText = MobiTextDecoder.decode(pdb, header)
        // A title that is blank after entity decoding falls back to the file name.
        val title = Parser.unescapeEntities(header.title, false).ifBlank { fallbackTitle }

        // Anchors are inserted into the raw bytes before charset decoding because `filepos` counts
        // bytes, not characters; in a multi-byte encoding the two differ.
        val source = withAnchors(rawText)
        val body = String(source, charset!!)
        val segments = PAGE_BREAK.split(body)

        // Footnote refs are `<a filepos=NNN>` links whose only content is a note
        // mark, with a `<sup>` inside the link or opening right before it. Their
        // targets are collected here.
        val noteTargets = buildSet {
            for (segment in segments) NOTE_LINK.findAll(segment).forEach { m ->
                val supWrapped = m.groupValues[2].contains("<sup", ignoreCase = true) ||
                    SUP_BEFORE.containsMatchIn(ANCHOR_ID.replace(segment.substring(maxOf(m.range.first - 120, 0), m.range.first), ""))
                if (!supWrapped) return@forEach
                if (!isNoteMark(m.groupValues[2])) return@forEach
                // Same zero-trimming as the link rewrite in mobiToHtml, so both sides produce the
                // same id.
                add("fp${m.groupValues[1].trimStart('0').ifEmpty { "0" }}")
            }
        }

        // Where each target id lives, document-wide: a link may point into
        // another chapter.
        val anchorChapter = mutableMapOf<String, Int>()
        segments.forEachIndexed { i, segment ->
            ANCHOR_ID.findAll(segment).forEach { anchorChapter[it.groupValues[1]] = i }
        }

        val images = linkedMapOf<Int, String>() // record index -> asset name

        // Chapters are built and their headings collected in the same pass.
        val chapters = ArrayList<String>(segments.size)
        val headings = ArrayList<EpubWriter.Heading>()
        for ((segmentIndex, segment) in segments.withIndex()) {
            val doc = Jsoup.parse(segment)
            mobiToHtml(doc, anchorChapter, noteTargets) { index ->
                val record = header.firstImageIndex + index - 1
                if (header.firstImageIndex < 1 || record !in 1 until pdb.recordCount) null
                else images.getOrPut(record) {
                    // An unrecognised format stores nothing in images, so the `<img>` is removed.
                    val format = MobiImages.detect(pdb.recordHead(record, 16)) ?: return@mobiToHtml null
                    "images/r$record.${format.name.lowercase().replace("jpeg", "jpg")}"
                }
            }
            // Headings are collected before serialising because headingsOf may assign ids that the
            // chapter markup must contain.
            headings += headingsOf(doc, segmentIndex)
            chapters += chapterXhtml(title, doc)
        }

        val assets = mutableMapOf<String, () -> ByteArray?>()
        // Records are read only when the lambda runs, which happens inside write while the PDB is
        // still open.
        for ((record, name) in images) assets[name] = { pdb.record(record) }

        EpubWriter.write(target, "mobi", title, chapters, headings, assets)
        return target
    }

    private fun headingsOf(doc: Document, chapter: Int): List<EpubWriter.Heading> = doc.body()
        .select("h1, h2, h3")
        .mapIndexedNotNull { i, el ->
            val text = el.text().replace(Regex("\\s+"), " ").trim()
                .let { if (it.length > 120) it.take(119) + "\u2026" else it }
                .takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
            // An existing id is kept; otherwise an id unique by chapter and heading position is
            // written into the document.
            val id = el.id().ifEmpty { "bx-h$chapter-$i".also { el.id(it) } }
            // The tag name gives the level, e.g. `h2` is 2.
            EpubWriter.Heading(el.normalName()[1].digitToInt(), text, chapter, id)
        }

    /** Normalises one segment in place. */
    private fun mobiToHtml(
        doc: Document,
        anchorChapter: Map<String, Int>,
        noteTargets: Set<String>,
        imageFor: (Int) -> String?,
    ) {
        val body = doc.body()

        // Namespaced elements are unwrapped; the text matters, the element does not.
        for (el in body.select("*").filter { ':' in it.tagName() }) el.unwrap()

        for (img in body.select("img[recindex]")) {
            val index = img.attr("recindex").trim().toIntOrNull()
            val src = index?.let(imageFor)
            if (src == null) img.remove()
            else img.removeAttr("recindex").attr("src", src).also { if (!it.hasAttr("alt")) it.attr("alt", "") }
        }

        for (a in body.select("a[filepos]")) {
            // Leading zeros are trimmed to match the anchor ids, e.g. `filepos="000123"` gives
            // `fp123` and `"000"` gives `fp0`.
            val id = "fp${a.attr("filepos").trim().trimStart('0').ifEmpty { "0" }}"
            val target = anchorChapter[id]
            // The attribute is dropped even when no anchor matches, leaving a link without href.
            a.removeAttr("filepos")
            if (target != null) {
                // Target files are named by segment index.
                a.attr("href", "ch$target.xhtml#$id")
                // A note reference targets a note, sits in or wraps a `<sup>`
                // and shows only a note mark.
                val superRef = a.parents().any { it.normalName() == "sup" } || a.selectFirst("sup") != null
                if (id in noteTargets && superRef && isNoteMark(a.text())) {
                    a.attr("epub:type", "noteref")
                }
            }
        }

        // Empty anchors naming a note target hand their id to the block they
        // start, when that block has no id of its own.
        for (a in body.select("a[id]").filter { it.id() in noteTargets && it.childNodeSize() == 0 }) {
            val block = a.nextElementSibling()?.takeIf { it.normalName() in BLOCKS } ?: blockStartedBy(a)
            // A block that already has an id keeps it, and the anchor stays so the target still
            // resolves.
            if (block != null && block.id().isEmpty()) {
                block.id(a.id())
                a.remove()
            }
        }

        // Presentational attributes become inline CSS.
        for (el in body.select("[bgcolor]")) addStyle(el, "background-color:${el.attr("bgcolor")}")
        for (el in body.select("div[border], p[border], span[border]")) {
            // `border="0"` only removes the attribute.
            if (el.attr("border").trim() != "0")
                addStyle(el, "border:1px solid #888;padding:0.5em 0.8em;margin:0.8em 0")
            el.removeAttr("border")
        }
        for (el in body.select("p[height], div[height]")) {
            // `height="2"` gives `margin-top:2px`; `"1.5em"` is kept; `"10pt"` adds nothing, but
            // the attribute is still removed.
            em(el.attr("height"))?.let { addStyle(el, "margin-top:$it") }
            el.removeAttr("height")
        }
        for (el in body.select("p[width]")) {
            em(el.attr("width"))?.let { addStyle(el, "text-indent:$it") }
            el.removeAttr("width")
        }
        // Monospace fonts are treated as code, split into line spans.
        for (el in body.select("font[face]")) {
            if (el.attr("face").contains(MONO_FACE)) {
                addStyle(el, "font-family:monospace")
                codeLines(el)
            }
        }
    }

    private const val CODE_CLASS = "bx-code"
    private const val LINE_CLASS = "bx-line"
    private const val NBSP = '\u00a0'

    private val MONO_FACE = Regex("mono|courier|consol|menlo|typewriter", RegexOption.IGNORE_CASE)

    private val BLOCKS: Set<String> = setOf(
        "p", "div", "li", "blockquote", "dd", "dt", "aside", "section", "table",
    )

    /**
     * Splits [f] at its direct `<br>` children into one span per line, with
     * whitespace preserved. No-break spaces and line breaks in its text become
     * plain spaces; an empty line gets a no-break space so it keeps its height.
     */
    private fun codeLines(f: Element) {
        // Snapshot the direct children first: splitting moves nodes.
        val nodes = f.childNodes().toList()
        // Without a direct `<br>` only the monospace font style is applied.
        if (nodes.none { it is Element && it.normalName() == "br" }) return
        addStyle(f, "white-space:pre-wrap")
        f.addClass(CODE_CLASS)
        // The selection includes f itself, so its direct text is normalised too; only `<br>` may
        // end a line under pre-wrap.
        for (el in f.select("*")) for (t in el.textNodes()) {
            t.text(t.wholeText.replace(NBSP, ' ').replace("\r", "").replace('\n', ' '))
        }

        var line = mutableListOf<Node>()
        fun flush() {
            val span = Element("span").addClass(LINE_CLASS)
            line.first().before(span)
            line.forEach(span::appendChild)
            line = mutableListOf()
        }
        for (node in nodes) {
            if (node is Element && node.normalName() == "br") {
                // Consecutive `<br>`s yield empty lines: `a<br><br>b` gives spans "a", no-break
                // space, "b". A trailing `<br>` adds no line.
                if (line.isEmpty()) node.before(Element("span").addClass(LINE_CLASS).appendText("\u00a0"))
                else flush()
                node.remove()
            } else line.add(node)
        }
        if (line.isNotEmpty()) flush()
    }

    /**
     * The block element that [anchor] opens, i.e. the nearest block ancestor
     * with nothing but blank content before the anchor; null if there is none.
     */
    private fun blockStartedBy(anchor: Element): Element? {
        var node: Node = anchor
        while (true) {
            var previous = node.previousSibling()
            while (previous != null) {
                val blank = when (previous) {
                    is TextNode -> previous.isBlank()
                    is Element -> previous.text().isBlank() && previous.selectFirst("img") == null
                    else -> true
                }
                if (!blank) return null
                previous = previous.previousSibling()
            }
            val parent = node.parent() as? Element ?: return null
            if (parent.normalName() in BLOCKS) return parent
            if (parent.normalName() == "body") return null
            node = parent
        }
    }

    /** Keeps `em` and `%` lengths, turns plain numbers into pixels, rejects anything else. */
    private fun em(value: String): String? {
        val v = value.trim()
        return when {
            v.matches(Regex("-?\\d+(\\.\\d+)?em")) -> v
            v.matches(Regex("-?\\d+")) -> "${v}px"
            v.matches(Regex("-?\\d+(\\.\\d+)?%")) -> v
            else -> null
        }
    }

    private fun addStyle(el: Element, css: String) {
        // Merges with existing style: `color:red;` plus `a:b` gives `color:red;a:b`.
        val existing = el.attr("style").trim().trimEnd(';')
        el.attr("style", if (existing.isEmpty()) css else "$existing;$css")
    }

    /**
     * Inserts `<a id="fpN"></a>` before the tag at every `filepos` target, so that
     * targets can be resolved by id instead of by byte offset.
     */
    private fun withAnchors(raw: ByteArray): ByteArray {
        // Out-of-range targets are dropped; the sorted set removes duplicates and orders offsets
        // so the cursor only moves forward.
        val targets = fileposTargets(raw).filter { it in raw.indices }.toSortedSet()
        if (targets.isEmpty()) return raw
        val out = ByteArrayOutputStream(raw.size + targets.size * 24)
        var cursor = 0
        for (offset in targets) {
            // Snap to the tag that opens at or after the target.
            var at = offset
            // A target past the last `<` snaps to the end of the text.
            while (at < raw.size && raw[at] != '<'.code.toByte()) at++
            if (at < cursor) continue
            out.write(raw, cursor, at - cursor)
            // The id keeps the raw target offset rather than the snapped position, so
            // `filepos=NNN` resolves to `fpNNN` even when the target sat mid-text.
            out.write("<a id=\"fp$offset\"></a>".toByteArray(Charsets.ISO_8859_1))
            cursor = at
        }
        out.write(raw, cursor, raw.size - cursor)
        return out.toByteArray()
    }

    /** Byte offsets named by every case-insensitive `filepos` attribute in [raw]. */
    private fun fileposTargets(raw: ByteArray): List<Int> {
        val key = "filepos".toByteArray(Charsets.ISO_8859_1)
        val targets = ArrayList<Int>()
        var i = 0
        while (i + key.size <= raw.size) {
            // OR-ing 0x20 lowercases ASCII letters, so `FILEPOS` and `FilePos` match the lowercase
            // key.
            if (key.indices.all { (raw[i + it].toInt() or 0x20) == key[it].toInt() }) {
                var j = i + key.size
                while (j < raw.size && (raw[j].toInt() == ' '.code || raw[j].toInt() == '='.code
                        || raw[j].toInt() == '"'.code || raw[j].toInt() == '\''.code)
                ) j++
                var offset = 0L
                var digits = 0
                // At most 10 digits are read into a Long, which cannot overflow; values above
                // Int.MAX_VALUE are then dropped.
                while (j < raw.size && raw[j].toInt() in '0'.code..'9'.code && digits < 10) {
                    offset = offset * 10 + (raw[j] - '0'.code)
                    j++
                    digits++
                }
                if (digits > 0 && offset <= Int.MAX_VALUE) targets += offset.toInt()
                // Resumes after the digits and always advances by at least one byte.
                i = maxOf(j, i + 1)
            } else i++
        }
        return targets
    }

    private fun chapterXhtml(title: String, doc: Document): String {
        // XML syntax keeps chapters well-formed XHTML; pretty printing is off so whitespace in
        // pre-wrap code is not reformatted.
        doc.outputSettings()
            .syntax(Document.OutputSettings.Syntax.xml)
            .escapeMode(Entities.EscapeMode.xhtml)
            .charset(Charsets.UTF_8)
            .prettyPrint(false)
        return EpubWriter.chapterXhtml(title, doc.body().html(), BASE_CSS)
    }

    /**
     * A footnote mark, and nothing else: a number of up to three digits,
     * optionally bracketed, or a run of up to three of `*`, dagger, double
     * dagger, section or pilcrow signs.
     */
    internal fun isNoteMark(text: String): Boolean {
        // Tags are stripped and entities decoded first: `<b>&#8224;</b>` counts as a dagger,
        // `[12]` is a mark, `1234` is not.
        val stripped = Parser.unescapeEntities(TAG.replace(text, ""), false).trim()
        return stripped.matches(NOTE_MARK)
    }

    private const val BASE_CSS =
        "body{margin:0 4%;}blockquote{margin:0 0 0 1.5em;}" +
            "table{border-collapse:collapse;margin:0.8em 0;}td,th{border:1px solid #999;" +
            "padding:0.25em 0.5em;vertical-align:top;}img{max-width:100%;height:auto;}"

    private val NOTE_MARK = Regex("\\[?\\d{1,3}\\]?|[*\u2020\u2021\u00a7\u00b6]{1,3}")
    // An opening `<sup>` at the end of the text before a link.
    private val SUP_BEFORE = Regex("<sup\\b[^>]*>\\s*$", RegexOption.IGNORE_CASE)
    private val NOTE_LINK =
        Regex("""<a\b[^>]*filepos\s*=\s*["']?0*(\d+)[^>]*>(.{0,200}?)</a>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val TAG = Regex("<[^>]*>")
    /**
     * Must match exactly what withAnchors writes; changing one without the other breaks link and
     * note resolution.
     */
    private val ANCHOR_ID = Regex("""<a id="(fp\d+)"></a>""")
    private val PAGE_BREAK = Regex("<mbp:pagebreak\\s*/?>", RegexOption.IGNORE_CASE)
}
