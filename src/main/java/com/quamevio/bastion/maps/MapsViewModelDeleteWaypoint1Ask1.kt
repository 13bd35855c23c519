package com.quamevio.bastion.maps

import com.quamevio.bastion.modules.LinkedDelete

/** Linked deletes for the waypoint; a failed lookup yields no ask. */
internal suspend fun deleteFollowUpAsks(model: MapsViewModel, id: String): LinkedDelete.Ask? =
    runCatching { model.linkedDeletes.forWaypoints(listOf(id)) }.getOrNull()
