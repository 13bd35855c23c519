package com.quamevio.bastion.settings

/**
 * A shipped help document, parsed for in-app rendering.
 *
 * This handles a small, fixed subset of markdown — headings, numbered/bulleted
 * lists, tables, code blocks, rules, inline `**bold**` / `*italic*` /
 * `` `code` `` / `[link](target)`. Anything it does not recognise degrades to
 * plain text, so an unexpected construct reads as prose instead of disappearing.
 */
object HelpDocument {

    sealed interface Block {
        data class Heading(val level: Int, val text: List<Span>) : Block
        data class Paragraph(val text: List<Span>) : Block
        data class Step(val number: String, val text: List<Span>) : Block
        data class Bullet(val text: List<Span>) : Block
        data class Table(val header: List<List<Span>>, val rows: List<List<List<Span>>>) : Block
        data class Code(val text: String) : Block
        data object Rule : Block
    }

    data class Span(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val code: Boolean = false,
        /** A followable target: a `#heading` in this document, or another help document. */
        val link: String? = null,
    )

    /** Parses [markdown] into blocks. */
    fun parse(markdown: String, enterprise: Boolean? = null): List<Block> {
        val blocks = mutableListOf<Block>()
        val paragraph = StringBuilder()
        val table = mutableListOf<List<String>>()
        var code: StringBuilder? = null
        var skipEnterprise = false

        fun flushParagraph() {
            if (paragraph.isNotEmpty()) blocks += Block.Paragraph(spans(paragraph.toString()))
            paragraph.clear()
        }

        fun flushTable() {
            if (table.isNotEmpty()) {
                val rows = table
                    // The `|---|---|` divider is markdown machinery, not content.
                    .filterNot { row -> row.all { tableDivider.matches(it) } }
                    .map { row -> row.map { spans(it) } }
                if (rows.isNotEmpty()) blocks += Block.Table(rows.first(), rows.drop(1))
            }
            table.clear()
        }

        for (raw in markdown.lineSequence()) {
            val line = raw.trim()

            if (code != null) {
                if (line.startsWith("```")) {
                    blocks += Block.Code(code.toString().trimEnd(*charArrayOf()))
                    code = null
                } else {
                    code.append(raw.trimEnd()).append('\n')
                }
                continue
            }

            // Conditional regions: a marker line opens or closes a region that
            // is skipped when [enterprise] is known not to match it.
            val marker = comment.matchEntire(line)
            if (marker != null) {
                when (marker.groupValues[1]) {
                    "enterprise" -> {
                        flushParagraph()
                        flushTable()
                        skipEnterprise = enterprise == false
                    }

                    "not-enterprise" -> {
                        flushParagraph()
                        flushTable()
                        skipEnterprise = enterprise == true
                    }

                    "/enterprise", "/not-enterprise" -> {
                        flushParagraph()
                        flushTable()
                        skipEnterprise = false
                    }
                }
                continue
            }
            if (skipEnterprise) continue

            when {
                line.startsWith("```") -> {
                    flushParagraph()
                    flushTable()
                    code = StringBuilder()
                }

                line.startsWith("|") -> {
                    flushParagraph()
                    table += line.trim(*charArrayOf()).split(*charArrayOf()).map { it.trim() }
                }

                else -> {
                    flushTable()
                    when {
                        line.isEmpty() -> flushParagraph()

                        rule.matches(line) -> {
                            flushParagraph()
                            blocks += Block.Rule
                        }

                        heading.matches(line) -> {
                            flushParagraph()
                            val (hashes, title) = heading.matchEntire(line)!!.destructured
                            blocks += Block.Heading(hashes.length, spans(title))
                        }

                        step.matches(line) -> {
                            flushParagraph()
                            val (number, body) = step.matchEntire(line)!!.destructured
                            blocks += Block.Step(number, spans(body))
                        }

                        bullet.matches(line) -> {
                            flushParagraph()
                            val (body) = bullet.matchEntire(line)!!.destructured
                            blocks += Block.Bullet(spans(body))
                        }

                        else -> {
                            // Consecutive lines join into one paragraph.
                            if (paragraph.isNotEmpty()) paragraph.append(' ')
                            paragraph.append(line)
                        }
                    }
                }
            }
        }
        code?.let { blocks += Block.Code(it.toString().trimEnd(*charArrayOf())) }
        flushParagraph()
        flushTable()
        return blocks
    }

    /**
     * Whether [target] can be followed in the app: a `#heading` of this
     * document or another document this screen can open. Everything else
     * renders as prose instead of a link.
     */
    fun followable(target: String): Boolean =
        (target.startsWith("#") && target.length > 1) ||
            target.substringAfterLast('/') in DOCUMENTS

    /** Parses one line's inline markdown into styled spans. */
    fun spans(text: String): List<Span> {
        val out = mutableListOf<Span>()
        val plain = StringBuilder()
        var bold = false
        var italic = false

        fun flush() {
            if (plain.isNotEmpty()) out += Span(plain.toString(), bold, italic)
            plain.clear()
        }

        var i = 0
        while (i < text.length) {
            when {
                // Inline code is literal: nothing inside a code span is markup.
                text[i] == '`' && text.indexOf('`', i + 1) > i -> {
                    val end = text.indexOf('`', i + 1)
                    flush()
                    out += Span(text.substring(i + 1, end), bold, italic, code = true)
                    i = end + 1
                }

                text.startsWith("**", i) && (bold || text.indexOf("**", i + 2) > i) -> {
                    flush()
                    bold = !bold
                    i += 2
                }

                // A `*` opens emphasis only when a later `*` can close it;
                // otherwise it is plain text.
                text[i] == '*' && (italic || closesItalic(text, i)) -> {
                    flush()
                    italic = !italic
                    i++
                }

                text[i] == '[' && text.indexOf("](", i).let { it > i && text.indexOf(')', it) > it } -> {
                    val labelEnd = text.indexOf("](", i)
                    val targetEnd = text.indexOf(')', labelEnd)
                    val target = text.substring(labelEnd + 2, targetEnd).trim()
                    // Only a target this screen can follow is a link; any other
                    // renders as its label text.
                    if (followable(target)) {
                        flush()
                        // The label keeps the surrounding emphasis: "**[a](#b)**"
                        // styles the label and keeps the link navigable.
                        spans(text.substring(i + 1, labelEnd)).forEach {
                            out += it.copy(
                                bold = it.bold || bold,
                                italic = it.italic || italic,
                                link = target,
                            )
                        }
                    } else {
                        plain.append(text, i + 1, labelEnd)
                    }
                    i = targetEnd + 1
                }

                else -> {
                    plain.append(text[i])
                    i++
                }
            }
        }
        flush()
        return out
    }

    /** The plain text of spans. */
    fun text(spans: List<Span>) = spans.joinToString("") { it.text }

    /**
     * The fragment a `#heading` link points at: lowercase, punctuation
     * dropped, spaces to hyphens.
     */
    fun anchor(heading: String): String =
        heading.lowercase()
            .filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }
            .replace(' ', '-')

    /**
     * Anchors for every heading in [blocks], keyed by block index.
     *
     * Two headings can slug to the same fragment. Repeats get `-1`, `-2`, ...
     * in document order.
     */
    fun anchors(blocks: List<Block>): Map<Int, String> {
        val seen = mutableMapOf<String, Int>()
        val result = mutableMapOf<Int, String>()
        blocks.forEachIndexed { index, block ->
            if (block is Block.Heading) {
                val base = anchor(text(block.text))
                val repeat = seen[base] ?: -1
                seen[base] = repeat + 1
                result[index] = if (repeat >= 0) "$base-${repeat + 1}" else base
            }
        }
        return result
    }

    /**
     * Whether the `*` at [at] opens emphasis that a later single `*` can
     * close. `**` pairs are skipped as a unit.
     */
    private fun closesItalic(text: String, at: Int): Boolean {
        var i = at + 1
        if (i >= text.length || text[i].isWhitespace() || text[i] == '*') return false
        while (i < text.length) {
            when {
                text.startsWith("**", i) -> i += 2
                text[i] == '*' -> return true
                else -> i++
            }
        }
        return false
    }

    // File names of the documents this screen can open.
    val DOCUMENTS = setOf("", "server-setup.md")

    /** Asset path of the field SOP. */
    const val FIELD_SOP_ASSET = "help/field-sop.md"

    /** Asset path of the server setup guide. */
    const val SERVER_SETUP_ASSET = "help/server-setup.md"

    private val heading = Regex("")
    private val step = Regex("")
    private val bullet = Regex("")
    private val rule = Regex("")
    private val tableDivider = Regex("")
    private val comment = Regex("")
}
