package com.quamevio.bastion.database

/**
 * Equality compares both ids, so identical document-category pairs are equal.
 */
data class DocumentCategoryEntity(
    val documentId: String,
    val categoryId: String
)
