/*
 * Wraps model.laneLabel as a function from remote item to label.
 */
package com.quamevio.bastion.sync

class LaneLabelRef(private val model: SyncViewModel) : (ShareCurator.RemoteItem) -> String {
    override fun invoke(p0: ShareCurator.RemoteItem): String {
        return model.laneLabel(p0)
    }
}
