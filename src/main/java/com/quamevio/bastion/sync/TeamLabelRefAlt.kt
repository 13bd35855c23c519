/*
 * Function object delegating each remote item to the model's teamLabel method.
 */
package com.quamevio.bastion.sync

class TeamLabelRefAlt(private val model: SyncViewModel) : (ShareCurator.RemoteItem) -> String {
    override fun invoke(p0: ShareCurator.RemoteItem): String {
        return model.teamLabel(p0)
    }
}
