package com.quamevio.bastion.settings

/**
 * Equality and hashCode cover all four fields, comparing texts element by element.
 */
data class Notice(
    val name: String,
    val license: String,
    val copyright: String,
    val texts: List<String>
)
