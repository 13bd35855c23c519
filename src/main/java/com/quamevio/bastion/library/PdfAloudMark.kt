package com.quamevio.bastion.library

import com.quamevio.bastion.library.pdfsearch.NormRect

/**
 * The text being read aloud, to highlight: [page] is the spoken page; [rects]
 * are normalized boxes on it.
 */
data class PdfAloudMark(val page: Int, val rects: List<NormRect>)
