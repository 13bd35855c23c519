/*
 * Opens an SFTP connection through JSch and runs listing, download, upload and removal over one
 * stored session and channel. `connect` must succeed first. It saves the session and channel that
 * `requireChannel` hands to every other operation, and `disconnect` clears them again. Each
 * suspend operation switches to the IO dispatcher and wraps its work in `runCatching`, so errors
 * come back as a failed `Result`. An inner host-key repository records the fingerprint it was
 * shown, so a failed connect can be reported as a typed mismatch or unverified-key error.
 */
package com.quamevio.bastion.sync

import android.util.Base64
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.UserInfo
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.sync.model.AuthType
import com.quamevio.bastion.sync.model.RemoteFile
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * SFTP transport implemented with JSch. Every connect is gated behind
 * [NetworkGate]. Host keys are checked against the profile's trusted
 * fingerprint: an unknown key is rejected as unverified, and any mismatch
 * is refused outright.
 */
class SftpSyncClient(
    private val credentials: CredentialStore,
) : SyncClient {

    /**
     * `session` and `channel` are assigned together, and only after both have connected, so a null
     * `channel` means no usable connection.
     */
    private var session: Session? = null
    private var channel: ChannelSftp? = null
    /**
     * Used for both the session connect and the channel connect; the timeout message in `readable`
     * quotes 15s to match this value.
     */
    private val CONNECT_TIMEOUT_MS = 15_000
    private val READ_TIMEOUT_MS = 60_000

    override suspend fun connect(profile: SyncServerProfile): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // When the gate is not armed, `getOrThrow` throws before any socket is opened, and
                // `connect` returns that failure.
                NetworkGate.checkArmed().getOrThrow()

                val jsch = JSch()
                // Key authentication needs an imported key file that still exists on disk; the
                // passphrase is passed only when the credential store holds one.
                if (profile.authType == AuthType.KEY) {
                    val key = profile.privateKeyPath
                        ?: throw IOException("No private key imported for \"${profile.name}\"")
                    if (!File(key).exists()) {
                        throw IOException("Private key file is missing — re-import it in the server profile")
                    }
                    val pass = credentials.getKeyPassphrase(profile.id)
                    if (pass != null) jsch.addIdentity(key, pass) else jsch.addIdentity(key)
                }

                // A fresh repository is made per connect, so its recorded fingerprint and mismatch
                // flag describe only this attempt; it is kept in a local so `asTypedFailure` can
                // read them after a failed connect.
                val hostKeys = TofuHostKeyRepository(profile.hostKeyFingerprint)
                jsch.setHostKeyRepository(hostKeys)
                val s = jsch.getSession(profile.username, profile.host, profile.port)
                // With strict checking, JSch refuses any key the repository reports as
                // `NOT_INCLUDED` or `CHANGED`, which is how an unknown or changed host key ends
                // the connect.
                s.setConfig("StrictHostKeyChecking", "yes")
                if (profile.authType == AuthType.PASSWORD) {
                    // Prefer the profile's own password and fall back to the
                    // credential store.
                    val password = profile.password
                        ?: credentials.getPassword(profile.id)
                        ?: throw IOException("No password stored for \"${profile.name}\"")
                    s.setPassword(password)
                }
                // Socket read timeout for the open session, separate from the connect timeout.
                s.timeout = READ_TIMEOUT_MS
                try {
                    s.connect(CONNECT_TIMEOUT_MS)
                } catch (e: JSchException) {
                    // The half-open session is torn down before the error is mapped, so a failed
                    // connect holds no socket.
                    s.disconnect()
                    throw hostKeys.asTypedFailure(e)
                }

                // A channel failure also disconnects the session; the fields below are set only
                // once both steps have worked.
                val ch = try {
                    (s.openChannel("sftp") as ChannelSftp).also { it.connect(CONNECT_TIMEOUT_MS) }
                } catch (e: JSchException) {
                    s.disconnect()
                    throw e.readable()
                }
                session = s
                channel = ch
            }
        }

    override suspend fun listRemote(path: String): Result<List<RemoteFile>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // `ls` returns untyped entries, so they are narrowed to `LsEntry` and the "." and
                // ".." entries are dropped. `mTime` is in seconds: 1700000000 becomes
                // 1700000000000 ms.
                requireChannel().ls(path)
                    .filterIsInstance<ChannelSftp.LsEntry>()
                    .filter { it.filename != "." && it.filename != ".." }
                    .map {
                        RemoteFile(
                            name = it.filename,
                            path = joinRemotePath(path, it.filename),
                            sizeBytes = it.attrs.size,
                            modifiedAtMs = it.attrs.mTime * 1000L, // epoch seconds → ms
                            isDirectory = it.attrs.isDir,
                        )
                    }
            }
        }

    override suspend fun download(
        remotePath: String,
        localPath: String,
        onProgress: (copied: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val ch = requireChannel()
            // The remote size is read before the transfer and passed as the progress total.
            val total = ch.stat(remotePath).size
            val local = File(localPath)
            local.parentFile?.mkdirs()
            // Data goes to a sibling such as "/data/a.db.part" and is renamed over the target only
            // after the copy completes. The `finally` delete removes a partial file on failure and
            // does nothing after a successful rename.
            val tmp = File("$localPath.part")
            try {
                ch.get(remotePath).use { input ->
                    tmp.outputStream().use { out ->
                        copyWithProgress(input, out, total, onProgress)
                    }
                }
                // An existing target is deleted before the rename; if either step fails, an
                // `IOException` is thrown.
                if (local.exists() && !local.delete()) {
                    throw IOException("Could not replace ${local.name}")
                }
                if (!tmp.renameTo(local)) throw IOException("Could not finalize ${local.name}")
            } finally {
                tmp.delete()
            }
        }
    }

    override suspend fun upload(
        localPath: String,
        remotePath: String,
        onProgress: (copied: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val ch = requireChannel()
            val local = File(localPath)
            if (!local.exists()) throw IOException("Local file missing: ${local.name}")
            // Creates the parent path first: "/backups/daily/x.db" gives "/backups/daily".
            ensureRemoteDir(ch, remotePath.substringBeforeLast('/'))
            // `OVERWRITE` replaces any existing remote file; the progress total is the local file
            // length.
            local.inputStream().use { input ->
                ch.put(remotePath, ChannelSftp.OVERWRITE).use { output ->
                    copyWithProgress(input, output, local.length(), onProgress)
                }
            }
        }
    }

    override suspend fun removeFile(remotePath: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching { requireChannel().rm(remotePath) }
        }

    override suspend fun removeDir(remotePath: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching { requireChannel().rmdir(remotePath) }
        }

    /**
     * The channel is closed before the session it runs over; the null checks let repeated calls
     * pass, and clearing the fields makes later operations fail with "Not connected".
     */
    override fun disconnect() {
        channel?.disconnect()
        session?.disconnect()
        channel = null
        session = null
    }

    private fun requireChannel(): ChannelSftp =
        channel ?: throw IOException("Not connected")

    /**
     * Builds absolute prefixes one segment at a time: "a/b" stats "/a", then "/a/b". Any
     * `SftpException` from `stat` is taken as "missing", and that segment is created.
     */
    private fun ensureRemoteDir(ch: ChannelSftp, dir: String) {
        var current = ""
        dir.split('/').filter { it.isNotBlank() }.forEach { part ->
            current = "$current/$part"
            try {
                ch.stat(current)
            } catch (e: SftpException) {
                ch.mkdir(current)
            }
        }
    }

    private suspend fun copyWithProgress(
        input: InputStream,
        output: OutputStream,
        total: Long,
        onProgress: (Long, Long) -> Unit,
    ) {
        // Progress is reported after every chunk of up to 64 KiB: a 150 KiB file reports 65536,
        // 131072, 153600.
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (true) {
            // Cancellation is checked before each read, and the thrown exception leaves through
            // the callers' `use` blocks, closing both streams.
            coroutineContext.ensureActive() // cooperative cancellation mid-transfer
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            copied += read
            onProgress(copied, total)
        }
    }

    /** Translate common JSch failures into user-facing messages. */
    private fun JSchException.readable(): Exception {
        // Matches on message text only; a null message or an unrecognised failure is returned
        // unchanged.
        val msg = message ?: return this
        return when {
            msg.contains("Auth fail", ignoreCase = true) ->
                IOException("Authentication failed — check username and credentials")

            msg.contains("timeout", ignoreCase = true) ->
                IOException("Connection timed out (15s)")

            msg.contains("UnknownHostException", ignoreCase = true) ->
                IOException("Host not found — check the server address")

            msg.contains("Connection refused", ignoreCase = true) ->
                IOException("Connection refused — check host and port")

            else -> this
        }
    }

    /**
     * JSch calls `check` during key exchange. No trusted fingerprint gives `NOT_INCLUDED`, an
     * equal fingerprint gives `OK`, and any other gives `CHANGED` and sets `mismatch`; the
     * fingerprint seen is recorded in every case with a non-null key.
     */
    private inner class TofuHostKeyRepository(
        private val trustedFingerprint: String?,
    ) : HostKeyRepository {
        private var seenFingerprint: String? = null
        private var mismatch: Boolean = false

        override fun check(host: String?, key: ByteArray?): Int {
            if (key == null) return HostKeyRepository.NOT_INCLUDED
            val fingerprint = key.sha256Fingerprint()
            seenFingerprint = fingerprint
            val trusted = trustedFingerprint
            return when (trusted) {
                null -> HostKeyRepository.NOT_INCLUDED
                fingerprint -> HostKeyRepository.OK
                else -> {
                    mismatch = true
                    HostKeyRepository.CHANGED
                }
            }
        }

        /**
         * Adding and removing are no-ops, so nothing is persisted and only the profile's
         * fingerprint can make a key trusted.
         */
        override fun add(hostkey: HostKey?, ui: UserInfo?) = Unit
        override fun remove(host: String?, type: String?) = Unit
        override fun remove(host: String?, type: String?, key: ByteArray?) = Unit
        override fun getKnownHostsRepositoryID(): String = "bastion-tofu"
        override fun getHostKey(): Array<HostKey> = emptyArray()
        override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()

        /** Convert a connect failure carrying a host-key problem into a typed error. */
        fun asTypedFailure(e: JSchException): Exception {
            // No recorded fingerprint means the failure came before any key check, such as a bad
            // host name. `trustedFingerprint` is non-null whenever `mismatch` is true, since
            // `mismatch` is set only in that branch.
            val fingerprint = seenFingerprint ?: return e.readable()
            return when {
                mismatch -> HostKeyMismatchException(trustedFingerprint!!, fingerprint)
                trustedFingerprint == null -> HostKeyUnverifiedException(fingerprint)
                else -> e.readable()
            }
        }
    }

    companion object {
        /**
         * SHA-256 of the raw key blob, in unpadded Base64 after a "SHA256:" prefix; the 32-byte
         * digest gives 43 characters.
         */
        private fun ByteArray.sha256Fingerprint(): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(this)
            return "SHA256:" + Base64.encodeToString(
                digest, Base64.NO_PADDING or Base64.NO_WRAP,
            )
        }
    }
}
