package com.quamevio.bastion.database

/**
 * Narrow projection holding an item's id and primary category.
 */
data class ItemPrimaryRow(
    val id: String,
    val primaryCategoryId: String?
)
