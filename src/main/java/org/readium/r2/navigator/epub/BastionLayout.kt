/*
 * Supplies CSS for book pages that keeps content inside the page width, draws code as a shaded
 * panel and applies a reader-chosen font more widely. It also rewrites HTML so that each line of a
 * <pre> block is wrapped in a span of LINE_CLASS. The CSS gives that class a 2em hanging indent,
 * so a long code line that wraps continues indented under its start. preLines relies on balanced
 * so that splitting a block at line breaks never cuts an element in two.
 */
package org.readium.r2.navigator.epub

/**
 * Layout fixes for book pages: a style sheet that keeps content within the page width,
 * and line wrapping for <pre> blocks.
 */
public object BastionLayout {
    /**
     * The rules keyed on the root style containing readium-night-on, readium-font-on or
     * readium-scroll-on take effect only while those settings are written into the root element's
     * style attribute.
     */
    public val css: String =
        "\n" + """
        <style>
        /* BASTION: the page never runs off the side */
        body { overflow-wrap: break-word !important; }
        pre, code, kbd, samp, tt { white-space: pre-wrap !important; overflow-wrap: anywhere !important; word-break: normal !important; }
        pre, table, figure, blockquote, div, p, ul, ol, dl { max-width: 100% !important; }
        pre { overflow-x: hidden !important; }
        td, th { overflow-wrap: anywhere !important; }
        img, svg, video, object, embed, iframe, canvas { max-width: 100% !important; object-fit: contain; }
        .bx-line { display: block; padding-left: 2em; text-indent: -2em; }
        /* BASTION: code in a panel (owner 2026-11-15). :where() weighs nothing, so a book that styles its own code keeps it. */
        :where(pre, .bx-code) { display: block; background-color: rgba(127, 127, 127, 0.14); border-radius: 6px; padding: 0.6em 0.8em; margin: 0.8em 0; font-family: monospace; }
        /* Night mode clears every background, the book's included, so there the panel is always drawn. */
        :root[style*="readium-night-on"] :is(pre, .bx-code) { background-color: rgba(255, 255, 255, 0.10) !important; }
        /* BASTION: a font chosen in the reader reaches every word (Readium leaves out the old font tag, which
           MOBI books are made of, headings, tables and links) - but not code, which keeps its fixed width. */
        :root[style*="readium-font-on"][style*="--USER__fontFamily"] :is(font, h1, h2, h3, h4, h5, h6, td, th, a, blockquote, figcaption, caption, small, big, u, sup, sub, q, label, center):not(pre *):not([style*="monospace"]):not(.bx-code) { font-family: inherit !important; }
        :root[style*="readium-scroll-on"] { overflow-x: hidden !important; }
        :root[style*="readium-scroll-on"] > body { overflow-x: clip !important; }
        </style>
        """.trimIndent()

    /** .bx-line on EVERY line inside a <pre>; tag that does not balance is left untouched. */
    public fun preLines(html: String): String {
        if (!html.contains("<pre", ignoreCase = true)) return html
        // Each <pre> block is handled on its own: group 1 is the opening tag, group 2 the body and
        // group 3 the closing tag. A block that can't be split safely is returned unchanged.
        return preBlock.replace(html) { m ->
            val body = m.groupValues[2]
            // CDATA sections are left untouched.
            if (body.contains("<![CDATA[")) return@replace m.value
            val lines = body.replace("\r\n", "\n").split('\n').toMutableList()
            // A newline right after <pre> and a blank last line are dropped, so a body of
            // "\nx\ny\n" becomes two spans, x and y. An empty middle line gets a non-breaking
            // space so that its span keeps its height.
            if (lines.firstOrNull()?.isEmpty() == true) lines.removeAt(0)
            if (lines.lastOrNull()?.isBlank() == true) lines.removeAt(lines.size - 1)
            // Nothing left to wrap once the empty ends are stripped.
            if (lines.isEmpty()) return@replace m.value
            if (!lines.all { balanced(it) }) return@replace m.value
            val wrapped = lines.joinToString("") {
                "<span class=\"$LINE_CLASS\">${if (it.isEmpty()) "&#160;" else it}</span>"
            }
            m.groupValues[1] + wrapped + m.groupValues[3]
        }
    }

    private val preBlock = Regex("(<pre\\b[^>]*>)(.*?)(</pre\\s*>)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    // <x ...>  </x>  <x/>
    private val tag = Regex("<(/?)([A-Za-z][\\w:.-]*)[^>]*?(/?)>")

    private fun balanced(line: String): Boolean {
        if (!line.contains('<')) return true
        val open = ArrayDeque<String>()
        for (t in tag.findAll(line)) {
            val name = t.groupValues[2].lowercase()
            val selfClosing = t.groupValues[3] == "/" || name == "br"
            if (selfClosing) continue
            if (t.groupValues[1] == "/") {
                // A closing tag must match the most recent open one. An extra closer fails, and so
                // does a crossing such as <b><i></b>, where </b> meets the open i.
                if (open.removeLastOrNull() != name) return false
            } else {
                open.addLast(name)
            }
        }
        // The check also fails if any < does not start a recognized tag, as in a bare "a < b", and
        // then the whole block is left alone.
        return open.isEmpty() && line.count { it == '<' } == tag.findAll(line).count()
    }

    public const val LINE_CLASS: String = "bx-line"
    public const val CODE_CLASS: String = "bx-code"
}
