/*
 * Value holder pairing a version string with a summary and list of changes.
 */
package com.quamevio.bastion.settings

data class ReleaseNote(
    val version: String,
    val summary: String,
    val changes: List<String>
)
