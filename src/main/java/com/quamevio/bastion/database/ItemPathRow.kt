package com.quamevio.bastion.database

/**
 * Narrow projection holding an item's id and relative path.
 */
data class ItemPathRow(
    val id: String,
    val relativePath: String?
)
