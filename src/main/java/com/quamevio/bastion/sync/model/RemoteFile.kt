/*
 * Holds one listing entry's name, path, size, modification time and directory flag.
 */
package com.quamevio.bastion.sync.model

data class RemoteFile(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val modifiedAtMs: Long,
    val isDirectory: Boolean,
)
