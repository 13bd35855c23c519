package com.quamevio.bastion.library

/** The ways the Library can lay out its documents; [label] is the display name. */
enum class LibraryViewMode(val label: String) {
    /**
     * The label is display text only, and renaming it leaves name and ordinal unchanged.
     */
    LIST("List"),
    COMPACT("Compact"),
    TILES("Tiles"),
    CATEGORIES("Categories"),
    DIRECTORY("Directory")
}
