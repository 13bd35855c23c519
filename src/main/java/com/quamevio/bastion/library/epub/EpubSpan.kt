/*
 * Marks a styled character range of text by start and end offsets, with an optional href.
 */
package com.quamevio.bastion.library.epub

data class EpubSpan(val start: Int, val end: Int, val type: SpanType, val href: String? = null) {
    enum class SpanType { BOLD, ITALIC, LINK, UNDERLINE, MONOSPACE }
}
