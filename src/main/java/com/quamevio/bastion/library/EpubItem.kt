package com.quamevio.bastion.library

import com.quamevio.bastion.library.epub.EpubBlock

/**
 * One item of an epub's stream: a [ChapterHeader] per chapter, a [Block] per content block.
 */
sealed interface EpubItem {
    /**
     * Carries no content itself; a chapter's content arrives as separate Block items.
     */
    data class ChapterHeader(val title: String, val href: String) : EpubItem
    data class Block(val block: EpubBlock) : EpubItem
}
