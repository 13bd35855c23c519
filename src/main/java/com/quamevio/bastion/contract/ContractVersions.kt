package com.quamevio.bastion.contract

/**
 * Contract version negotiation. Pure Kotlin; no Android deps.
 */
public object ContractVersions {

    /** The versions this build speaks. */
    public const val SUPPORTED_MIN: Int = 1
    /**
     * With equal bounds, this build agrees only on version 1.
     */
    public const val SUPPORTED_MAX: Int = 1

    /**
     * The highest contract version both the host and the module speak. Returns
     * `null` when either range is invalid or the ranges do not overlap.
     */
    public fun agree(
        hostMin: Int,
        hostMax: Int,
        moduleMin: Int,
        moduleMax: Int,
    ): Int? {
        if (hostMin < 1 || moduleMin < 1 || hostMin > hostMax || moduleMin > moduleMax) return null
        // Example: host 1..3 and module 2..5 agree on 3, while host 1..1 and module 2..3 give 1,
        // below the larger minimum 2, so null.
        val agreed = minOf(hostMax, moduleMax)
        // The ranges overlap iff the agreed top sits within BOTH minimums.
        return agreed.takeIf { it >= maxOf(hostMin, moduleMin) }
    }

    /**
     * Compares against [BastionContract.CONTRACT_LEVEL]: granted iff hostLevel >= neededLevel.
     */
    public fun levelSatisfied(hostLevel: Int, neededLevel: Int): Boolean = hostLevel >= neededLevel
}
