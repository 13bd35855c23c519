package com.quamevio.bastion.sync

import java.io.File
import java.io.IOException

/**
 * Uploads the file at [localPath] to [remotePath]: in chunks when [ChunkRules.useChunks]
 * allows it for the server's caps, chunk size and the file's length, otherwise in one PUT.
 */
internal suspend fun upload(
    client: HttpsSyncClient,
    localPath: String,
    remotePath: String,
    md5: String,
    onProgress: (Long, Long) -> Unit,
): Result<Unit> = runCatching {
    val file = File(localPath)
    // A missing file fails before any request is made.
    if (!file.exists()) throw IOException("Local file missing: ${file.name}")
    // The length is read once here to choose between chunked and single PUT.
    if (ChunkRules.useChunks(client.caps, client.chunkSize, file.length())) {
        client.uploadInChunks(file, remotePath, md5, onProgress)
    } else {
        client.putFile(file, remotePath, onProgress)
    }
}
