package com.quamevio.bastion.maps

/** Title of the waypoint being deleted, or null when it no longer exists. */
private suspend fun resolveTitle(model: MapsViewModel, id: String): String? = model.db.waypointDao().getById(id)?.title
