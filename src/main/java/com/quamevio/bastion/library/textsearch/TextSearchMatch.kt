package com.quamevio.bastion.library.textsearch

/** One hit inside an item's text. Offsets are into that item's string; [end] is exclusive. */
data class TextSearchMatch(
    val item: Int,
    val start: Int,
    val end: Int,
)
