/*
 * Function object delegating each remote item to the model's laneLabel method.
 */
package com.quamevio.bastion.sync

class LaneLabelRefThird(private val model: SyncViewModel) : (ShareCurator.RemoteItem) -> String {
    override fun invoke(p0: ShareCurator.RemoteItem): String {
        return model.laneLabel(p0)
    }
}
