/*
 * Holds a saved position in a document; id and timestamp default to a random UUID and the current
 * time.
 */
package com.quamevio.bastion.library.model

import java.util.UUID

data class Bookmark(
    val id: String = UUID.randomUUID().toString(),
    val docId: String,
    val positionJson: String,
    val label: String,
    val note: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
