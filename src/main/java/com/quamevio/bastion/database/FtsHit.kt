/*
 * Carries a document id together with an extract string, compared by value.
 */
package com.quamevio.bastion.database

data class FtsHit(
    val documentId: String,
    val extract: String
)
