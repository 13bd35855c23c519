/*
 * Sends highlight decorations to the EPUB navigator for in-page rendering.
 */
package com.quamevio.bastion.library.readium

import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.epub.EpubNavigatorFragment

/** Paint the book's highlights in-page. */
internal suspend fun applyHighlights(nav: EpubNavigatorFragment, marks: List<Decoration>) {
    // Has its own group name, so search marks in another group stay separate.
    nav.applyDecorations(marks, "bastion-highlights")
}
