/*
 * Holds a text with two language name strings as one read-only value.
 */
package com.quamevio.bastion.bloodchit

data class TranslatedMessage(
    val languageName: String,
    val nativeName: String,
    val text: String,
)
