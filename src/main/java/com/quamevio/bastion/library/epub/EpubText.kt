package com.quamevio.bastion.library.epub

/**
 * A run of text with its style spans.
 */
data class EpubText(
    val text: String,
    val spans: List<EpubSpan>,
) {
    companion object {
        /**
         * Shared value for a run with no text and no spans.
         */
        val EMPTY = EpubText(text = "", spans = emptyList())
    }
}
