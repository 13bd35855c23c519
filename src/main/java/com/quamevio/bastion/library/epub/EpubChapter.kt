/*
 * Pairs a chapter's href and title with its list of content blocks.
 */
package com.quamevio.bastion.library.epub

data class EpubChapter(
    val href: String,
    val title: String,
    val blocks: List<EpubBlock>,
)
