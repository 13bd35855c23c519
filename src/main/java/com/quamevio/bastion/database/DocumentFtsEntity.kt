/*
 * Pairs a document id with its title and text content.
 */
package com.quamevio.bastion.database

data class DocumentFtsEntity(
    val documentId: String,
    val title: String,
    val content: String,
)
