/*
 * Gives the FTPS choice a SyncClient whose calls return a failed Result instead of throwing, so
 * callers meet it on their normal error path.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.RemoteFile
import com.quamevio.bastion.sync.model.SyncServerProfile

/**
 * FTPS transport placeholder: every operation fails with [UnsupportedOperationException].
 */
class FtpsSyncClient : SyncClient {
    /**
     * Result<Nothing> fits each override's Result type, because Nothing is a subtype of every type
     * argument.
     */
    private fun stub() =
        Result.failure<Nothing>(UnsupportedOperationException("FTPS transport arrives in Phase 2"))

    override suspend fun connect(profile: SyncServerProfile): Result<Unit> = stub()
    override suspend fun listRemote(path: String): Result<List<RemoteFile>> = stub()
    override suspend fun download(remotePath: String, localPath: String, onProgress: (Long, Long) -> Unit): Result<Unit> = stub()
    override suspend fun upload(localPath: String, remotePath: String, onProgress: (Long, Long) -> Unit): Result<Unit> = stub()
    /**
     * Nothing to close, since connect never opens a session.
     */
    override fun disconnect() {}
}
