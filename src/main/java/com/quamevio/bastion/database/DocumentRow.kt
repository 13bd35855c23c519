/*
 * Carries only a document's id and md5 value, nothing else.
 */
package com.quamevio.bastion.database

data class DocumentRow(
    val id: String,
    val md5: String,
)
