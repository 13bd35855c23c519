package com.quamevio.bastion.library

/** Items carry no content type. */
internal class EpubItemContentTypeProvider(private val items: List<EpubItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
