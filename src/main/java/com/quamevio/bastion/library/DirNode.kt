package com.quamevio.bastion.library

/**
 * A directory node holding its documents and child directories.
 */
internal class DirNode(
    val name: String,
    val path: String,
) {
    /**
     * Insertion order is kept, so allDocIds yields this node's files first, then each child's in
     * the order added.
     */
    val children = LinkedHashMap<String, DirNode>()
    val files = mutableListOf<LibraryViewModel.LibraryDoc>()

    fun docCount(): Int = files.size + children.values.sumOf { it.docCount() }

    fun allDocIds(): List<String> =
        files.map { it.document.id} + children.values.flatMap { it.allDocIds() }
}
