/*
 * Lists the regions a profile can pick, each with a label for display.
 */
package com.quamevio.bastion.core.profile

/**
 * Area of Responsibility — a COCOM region picker.
 */
enum class AOR(val displayName: String) {
    EUCOM("EUCOM — Europe"),
    INDOPACOM("INDOPACOM — Indo-Pacific"),
    CENTCOM("CENTCOM — Central"),
    AFRICOM("AFRICOM — Africa"),
    SOUTHCOM("SOUTHCOM — South America"),
    NORTHCOM("NORTHCOM — North America"),
    ;

    companion object {
        /**
         * Matches the exact constant name; null or unknown keys give null.
         */
        fun fromKey(key: String?): AOR? = entries.firstOrNull { it.name == key }
    }
}
