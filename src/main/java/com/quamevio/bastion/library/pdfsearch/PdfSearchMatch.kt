package com.quamevio.bastion.library.pdfsearch

/**
 * A single search hit: the page it lives on and the normalized rects that
 * cover the matched text on that page.
 */
data class PdfSearchMatch(val page: Int, val rects: List<NormRect>)
