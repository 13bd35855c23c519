package com.quamevio.bastion.emergency

import com.quamevio.bastion.database.EmergencyPinDao
import com.quamevio.bastion.database.EmergencyPinEntity
import com.quamevio.bastion.database.EmergencyPinKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Access + mutations over the user-curated emergency pins.
 *
 * Scope semantics:
 *  - pin(..., global = false, activeProfileId = id) ⇒ pin in that single profile
 *  - pin(..., global = true) ⇒ pin everywhere (global)
 */
class EmergencyPinRepository(private val dao: EmergencyPinDao) {

    fun observeForProfile(activeProfileId: String?): Flow<List<EmergencyPinEntity>> =
        dao.observeForProfile(activeProfileId)

    /** Package names of the apps pinned in the profile or globally. */
    fun pinnedPackagesFlow(profileId: String?): Flow<Set<String>> = refIds(profileId, EmergencyPinKind.APP)

    /** Ids of the waypoints pinned in the profile or globally. */
    fun observePinnedWaypointIds(profileId: String?): Flow<Set<String>> =
        refIds(profileId, EmergencyPinKind.LOCATION)

    fun observePinnedAnnotationIds(profileId: String?): Flow<Set<String>> =
        refIds(profileId, EmergencyPinKind.ANNOTATION)

    fun observePinnedLayerIds(profileId: String?): Flow<Set<String>> =
        refIds(profileId, EmergencyPinKind.ANNOTATION_LAYER)

    // One set per pin list, empty when no pin of the kind exists; duplicate refIds collapse.
    private fun refIds(profileId: String?, kind: EmergencyPinKind): Flow<Set<String>> =
        dao.observeForProfile(profileId).map { pins ->
            pins.filter { it.kind == kind.name }.map { it.refId }.toSet()
        }

    /**
     * Rows are looked up by kind.name, so renaming an EmergencyPinKind constant stops matching
     * pins already stored.
     */
    fun pinState(kind: EmergencyPinKind, refId: String): Flow<PinState> =
        dao.observeForItem(kind.name, refId).map { rows ->
            when {
                // Checked before the non-empty case so that a global row outranks any per-profile
                // rows for the same item.
                rows.any { it.profileId == null } -> PinState.Global
                rows.isNotEmpty() -> PinState.Profile
                else -> PinState.None
            }
        }

    suspend fun pin(
        kind: EmergencyPinKind,
        refId: String,
        global: Boolean,
        activeProfileId: String?,
    ) {
        // A null activeProfileId also yields a null scope, so a non-global pin without an active
        // profile is stored as global.
        val scope = if (global) null else activeProfileId
        // Upsert keyed by kind, refId and scope, so re-pinning in that scope refreshes createdAt.
        dao.upsert(
            EmergencyPinEntity(
                id = EmergencyPinEntity.idFor(kind.name, refId, scope),
                kind = kind.name,
                refId = refId,
                profileId = scope,
                createdAt = System.currentTimeMillis(),
            )
        )
    }

    suspend fun unpin(kind: EmergencyPinKind, refId: String, global: Boolean, activeProfileId: String?) {
        // Scope must be worked out exactly as in pin, or the id will not match.
        val scope = if (global) null else activeProfileId
        dao.deleteById(EmergencyPinEntity.idFor(kind.name, refId, scope))
    }

    /** Remove the pin regardless of scope. */
    suspend fun unpinEverywhere(kind: EmergencyPinKind, refId: String) {
        dao.deleteForItem(kind.name, refId)
    }

    enum class PinState { None, Profile, Global }
}
