package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointDao
import com.quamevio.bastion.database.WaypointEntity

/**
 * Applies a parsed [WaypointSyncArtifact.Parsed] to the local DB.
 *
 * The id is the deduplication key: the second import of the same waypoint is an
 * UPSERT, never a duplicate.
 *
 * **Alias protection:** if the local row has an owner-set [WaypointEntity.alias],
 * it is preserved, and the incoming title becomes the new [WaypointEntity.title].
 */
class WaypointMerger(private val waypointDao: WaypointDao) {

    /**
     * isNew is true only when no row with this id existed before the merge.
     */
    data class Result(val id: String, val isNew: Boolean)

    suspend fun merge(parsed: WaypointSyncArtifact.Parsed): Result {
        val existing = waypointDao.getById(parsed.id)
        // Alias protection: a non-null existing alias survives any incoming title.
        // We DON'T overwrite `alias` from incoming JSON — the old alias is preserved.
        // `title` advances regardless.
        val effectiveName = parsed.title
        /**
         * Example: a local title "Ridge" with no alias and an incoming "Hill 402" gives title
         * "Hill 402" and alias "Ridge". A matching title or a new row leaves the alias null.
         */
        val effectiveAlias = existing?.alias ?: run {
            // If no alias was set locally but the local title differs from the
            // incoming title, the local title becomes the implicit alias.
            if (existing != null && existing.title != parsed.title) existing.title else null
        }

        waypointDao.upsert(
            WaypointEntity(
                id = parsed.id,
                title = effectiveName,
                lat = parsed.lat,
                lng = parsed.lng,
                mgrs = parsed.mgrs,
                notes = parsed.notes,
                aorTag = parsed.aorTag,
                createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                pinnedToEmergency = existing?.pinnedToEmergency ?: false,
                alias = effectiveAlias,
                authorCallsign = parsed.authorCallsign ?: existing?.authorCallsign,
            ),
        )
        return Result(id = parsed.id, isNew = existing == null)
    }
}
