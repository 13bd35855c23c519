/*
 * Models the closed set of block kinds that make up a chapter body: text blocks hold styled
 * EpubText, and images refer to a book entry by name.
 */
package com.quamevio.bastion.library.epub

sealed interface EpubBlock {
    data class Paragraph(
        val text: EpubText,
        val align: EpubAlign = EpubAlign.START,
        val quote: Boolean = false,
    ) : EpubBlock

    data class Heading(
        val level: Int,
        val text: EpubText,
        val align: EpubAlign = EpubAlign.START,
    ) : EpubBlock

    data class ListItem(
        val text: EpubText,
        val ordered: Boolean,
        val index: Int,
    ) : EpubBlock

    /**
     * entryName is the key passed to EpubImageLoader.load, either a zip entry name or a name that
     * MobiImages recognizes.
     */
    data class Image(val entryName: String, val alt: String) : EpubBlock

    data object SectionBreak : EpubBlock
}
