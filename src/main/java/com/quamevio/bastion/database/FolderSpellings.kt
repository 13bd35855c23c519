package com.quamevio.bastion.database

/**
 * Accumulates, per normalized segment key, every raw spelling seen across a
 * set of document folder paths.
 */
class FolderSpellings {

    /**
     * Keys keep the order they were first seen in; each list keeps every occurrence, duplicates
     * included, so use counts survive.
     */
    private val byKey = LinkedHashMap<String, MutableList<String>>()

    /** Records a single spelling occurrence (blanks ignored). */
    fun add(segment: String) {
        // Blank segments are never given a key or counted.
        if (CategoryNames.isBlank(segment)) return
        // Spellings that share a key share one list.
        byKey.getOrPut(CategoryNames.key(segment)) { mutableListOf() }.add(segment)
    }

    /** Records every segment of an ordered folder chain. */
    fun addChain(segments: List<String>) {
        segments.forEach { add(it) }
    }

    /** Records every folder portion of a '/'-joined relative path (drops the file name). */
    fun addRelativePath(path: String) {
        // For example, "a/b/file.pdf" records "a" and "b"; a path with no '/' records nothing.
        addChain(path.split('/').dropLast(1))
    }

    /** Every raw occurrence recorded for this segment's key (with duplicates). */
    fun occurrencesFor(segment: String): List<String> =
        byKey[CategoryNames.key(segment)].orEmpty().toList()

    /** All observed spellings of a segment, most-used first. */
    fun spellingsFor(segment: String): List<String> =
        CategoryNames.mostUsedFirst(byKey[CategoryNames.key(segment)].orEmpty())

    /** The display title for a segment, from its observed spellings (or the segment itself). */
    fun titleFor(segment: String): String =
        CategoryNames.title(spellingsFor(segment).ifEmpty { listOf(segment) })
}
