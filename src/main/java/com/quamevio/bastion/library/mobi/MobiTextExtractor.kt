package com.quamevio.bastion.library.mobi

/**
 * Flattens a MOBI/AZW3 book to one string.
 *
 * Unsupported shapes ([MobiBook.Result.Unsupported]) carry no plaintext and
 * surface as [Result.Unsupported] with the reason.
 */
object MobiTextExtractor {

    /**
     * The \b stops tags such as <pre> or <param> from matching as <p>.
     */
    private val blockBreak = Regex("(?i)<(?:/p|p|br|/h[1-6]|/div|/li)\\b[^>]*>")
    private val anyTag = Regex("<[^>]+>")

    fun extract(filePath: String): Result = when (val r = MobiBook.open(filePath)) {
        is MobiBook.Result.Formatted -> Result.Success(r.text, formatted = true)
        is MobiBook.Result.TextOnly -> Result.Success(r.text, formatted = false)
        is MobiBook.Result.Unsupported -> Result.Unsupported(r.reason)
    }

    sealed interface Result {
        data class Success(val text: String, val formatted: Boolean = true) : Result
        data class Unsupported(val reason: String) : Result
    }

    /**
     * Converts book HTML to plain text: block-level tags become line breaks,
     * other tags are removed, entities decoded, lines trimmed and runs of
     * blank lines collapsed.
     */
    internal fun htmlToPlainText(html: String): String {
        val breaks = html.replace(blockBreak, "\n")
        // Runs after block breaks, so break tags turn into newlines before all remaining tags are
        // removed.
        val stripped = breaks.replace(anyTag, "")
        // Entities are decoded after tag removal, so an encoded &lt; stays as text and is never
        // stripped as a tag.
        return MobiEntities.decode(stripped)
            .lineSequence()
            .map { it.trim() }
            .joinToString("\n")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }
}
