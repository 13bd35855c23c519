/*
 * Holds a pinned document's id and title; available defaults to true.
 */
package com.quamevio.bastion.emergency

data class PinnedDocUi(
    val docId: String,
    val title: String,
    val available: Boolean = true,
)
