/*
 * Connects the client to the server and throws the connect result's failure instead of returning
 * it.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncServerProfile

suspend fun connectToServer(client: SyncClient, server: SyncServerProfile) {
    client.connect(server).getOrThrow()
}
