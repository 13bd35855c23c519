package com.quamevio.bastion.library

internal object PdfPageRules {

    /**
     * A typed page number, parsed and range-checked: returns a zero-based page, or null
     * where the text is not a page of the book.
     */
    fun parse(typed: String, pageCount: Int): Int? {
        val page = typed.trim().toIntOrNull() ?: return null
        // Input is one-based. "3" in a 10-page book gives 2, and "0" or "11" gives null.
        return page.takeIf { it in 1..pageCount }?.let { it - 1 }
    }
}
