package com.quamevio.bastion.core.profile

import java.util.UUID

/**
 * One operational profile: the AOR, free-form location context, and blood-chit
 * nationality. [aor] is null until one is chosen.
 */
data class OperationalProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val aor: AOR? = null,
    val locationContext: String = "",
    val bloodChitNationality: BloodChitNationality = BloodChitNationality.AMERICAN,
    val customBloodChitText: String = "",
) {
    val hasAor: Boolean get() = aor != null
    /**
     * customBloodChitText defaults to empty and pairs with this flag.
     */
    val isCustomNationality: Boolean get() = bloodChitNationality == BloodChitNationality.CUSTOM

    /**
     * general() uses the fixed id "default" rather than a random UUID, so every call yields an
     * equal profile.
     */
    companion object {
        /** The default "General" profile, with no AOR set. */
        fun general() = OperationalProfile(
            id = "default",
            name = "General",
            aor = null,
            locationContext = "",
            bloodChitNationality = BloodChitNationality.AMERICAN,
        )
    }
}
