/*
 * Binds one server profile so that a click passes its id to the onEditServer callback.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncServerProfile

class EditServerAction(
    private val onEditServer: (String) -> Unit,
    private val server: SyncServerProfile,
) : () -> Unit {

    override fun invoke() {
        onEditServer(server.id)
    }
}
