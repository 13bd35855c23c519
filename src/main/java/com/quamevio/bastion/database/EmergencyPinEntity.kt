/*
 * Defines an emergency_pins row: a pin on one kind/refId item, scoped to a profile or global, and
 * keyed by id.
 */
package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "emergency_pins")
data class EmergencyPinEntity(
    /** "kind:refId:profileId|GLOBAL" — unique per profile/global. */
    @PrimaryKey val id: String,
    val kind: String,
    val refId: String,
    val profileId: String?,     // null = global (available in every profile)
    val createdAt: Long
) {
    companion object {
        const val GLOBAL = "GLOBAL"
        /**
         * Example: idFor("APP", "a1", null) gives "APP:a1:GLOBAL".
         */
        fun idFor(kind: String, refId: String, profileId: String?) =
            "$kind:$refId:${profileId ?: GLOBAL}"
    }
}
