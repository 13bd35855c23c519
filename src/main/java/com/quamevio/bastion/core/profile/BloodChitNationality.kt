package com.quamevio.bastion.core.profile

/**
 * The nationality stated on the blood chit. CUSTOM lets the user supply
 * their own text instead.
 */
enum class BloodChitNationality(val displayName: String) {
    /**
     * Entry names are the stored keys. Renaming one makes saved values fall back to AMERICAN.
     */
    AMERICAN("American"),
    CUSTOM("Custom"),
    ;

    companion object {
        /** Safe deserialiser — unknown stored values fall back to the default. */
        fun fromKey(key: String?): BloodChitNationality =
            entries.firstOrNull { it.name == key } ?: AMERICAN
    }
}
