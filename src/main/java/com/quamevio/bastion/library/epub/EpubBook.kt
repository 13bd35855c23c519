/*
 * Holds a loaded book's title, its source file path and its chapter list.
 */
package com.quamevio.bastion.library.epub

data class EpubBook(
    val title: String,
    val filePath: String,
    val chapters: List<EpubChapter>,
)
