/*
 * Wraps WaypointDao for waypoint editing, passing the DAO flows straight through and writing every
 * change with dao.upsert on a whole entity. create and move recompute the MGRS string from the new
 * coordinates, which keeps it in step with lat and lng.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.WaypointDao
import com.quamevio.bastion.database.WaypointEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

class WaypointRepository(private val dao: WaypointDao) {
    fun observeAll(): Flow<List<WaypointEntity>> = dao.observeAll()
    fun pinnedWaypoints(): Flow<List<WaypointEntity>> = dao.observePinned()

    suspend fun create(
        title: String,
        lat: Double,
        lng: Double,
        notes: String?,
        activeProfile: OperationalProfile,
    ): WaypointEntity {
        // A new random UUID becomes the id, and a blank or whitespace-only title is stored as
        // "Waypoint". aorTag is null when the profile has no AOR.
        val entity = WaypointEntity(
            id = UUID.randomUUID().toString(),
            title = title.ifBlank { "Waypoint" },
            lat = lat,
            lng = lng,
            mgrs = CoordinateConverter.toMgrs(lat, lng),
            notes = notes.orEmpty(),
            // Tag with the active profile's AOR.
            aorTag = activeProfile.aor?.name,
            createdAt = System.currentTimeMillis(),
            pinnedToEmergency = false,
        )
        dao.upsert(entity)
        return entity
    }

    suspend fun update(waypoint: WaypointEntity, title: String, notes: String?) {
        // copy keeps the id, coordinates, pin state and other fields, and null notes are stored as
        // an empty string.
        dao.upsert(waypoint.copy(title = title.ifBlank { "Waypoint" }, notes = notes.orEmpty()))
    }

    suspend fun move(waypoint: WaypointEntity, lat: Double, lng: Double) {
        dao.upsert(
            waypoint.copy(
                lat = lat,
                lng = lng,
                mgrs = CoordinateConverter.toMgrs(lat, lng),
            ),
        )
    }

    suspend fun setPinned(id: String, pinned: Boolean) {
        dao.setPinned(id, pinned)
    }

    suspend fun delete(id: String) {
        dao.delete(id)
    }
}
