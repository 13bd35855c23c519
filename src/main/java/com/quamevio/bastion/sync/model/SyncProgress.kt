/*
 * Immutable progress snapshot for a sync run; all fields default to empty, zero or null.
 */
package com.quamevio.bastion.sync.model

data class SyncProgress(
    val phase: String = "",
    val currentFile: String = "",
    val fileIndex: Int = 0,
    val totalFiles: Int = 0,
    val bytesTransferred: Long = 0L,
    val totalBytes: Long = 0L,
    val etaMs: Long? = null,
    val bytesPerSec: Long? = null,
)
