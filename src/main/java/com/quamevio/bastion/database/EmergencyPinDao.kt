/*
 * Declares storage operations for EmergencyPinEntity: Flow-based observation, suspending one-shot
 * reads, upserts and deletions.
 */
package com.quamevio.bastion.database

import kotlinx.coroutines.flow.Flow

interface EmergencyPinDao {

    fun observeForProfile(profileId: String?): Flow<List<EmergencyPinEntity>>

    fun observeForItem(kind: String, refId: String): Flow<List<EmergencyPinEntity>>

    suspend fun getGlobalOnce(): List<EmergencyPinEntity>

    suspend fun upsert(pin: EmergencyPinEntity)

    suspend fun deleteById(id: String)

    /**
     * Removes pins by their kind and refId pair, not by id.
     */
    suspend fun deleteForItem(kind: String, refId: String)
}
