/*
 * Sends search-hit decorations to the EPUB navigator for in-page rendering.
 */
package com.quamevio.bastion.library.readium

import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.epub.EpubNavigatorFragment

/** Paint the book-wide search hits in-page. */
internal suspend fun applySearchMarks(nav: EpubNavigatorFragment, marks: List<Decoration>) {
    // Uses a separate group, so highlights stay untouched.
    nav.applyDecorations(marks, "bastion-search")
}
