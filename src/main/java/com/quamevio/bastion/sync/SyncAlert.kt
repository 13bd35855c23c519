/*
 * Models alerts as one of three kinds: a host-key prompt with server and fingerprint, a host-key
 * mismatch, or plain text.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncServerProfile

/**
 * Being sealed, a `when` over these alerts can be exhaustive without an else branch.
 */
internal sealed interface SyncAlert {
    data class HostKeyPrompt(val server: SyncServerProfile, val fingerprint: String) : SyncAlert
    data class HostKeyMismatch(val serverName: String, val expected: String, val actual: String) : SyncAlert
    data class Message(val text: String) : SyncAlert
}
