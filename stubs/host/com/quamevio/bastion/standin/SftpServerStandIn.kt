// Stands in for a field SFTP server: Apache MINA SSHD in-process on 127.0.0.1, password login,
// SFTP over the files under [root], with a host key whose fingerprint a server profile pins.
package com.quamevio.bastion.standin

import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import org.apache.sshd.common.digest.BuiltinDigests
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.sftp.server.SftpSubsystemFactory

class SftpServerStandIn(
    val root: File,
    val user: String = "field",
    val password: String = "secret",
    hostKey: KeyPair = newHostKey(),
) : AutoCloseable {
    /** The host key's fingerprint as profiles pin it: `SHA256:` and unpadded Base64. */
    val fingerprint: String = KeyUtils.getFingerPrint(BuiltinDigests.sha256, hostKey.public)

    private val sshd = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = KeyPairProvider.wrap(hostKey)
        passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == user && p == password }
        subsystemFactories = listOf(SftpSubsystemFactory())
        fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        start()
    }

    val port: Int get() = sshd.port

    override fun close() = sshd.stop(true)

    companion object {
        fun newHostKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    }
}
