package com.quamevio.bastion.sync.model

/** One file's line in a sync run's audit log: what was done, to what, and where. */
data class SyncLogItem(
    val action: Action,
    val kind: String,
    val title: String,
    val where: String? = null,
) {
    /**
     * label is the display wording and can differ from the constant name, e.g. CLEANED shows as
     * "Removed from shares".
     */
    enum class Action(
        val label: String,
    ) {
        PULLED("Pulled"),
        SHARED("Shared"),
        COPIED("Copied"),
        UNSHARED("Unshared"),
        RECALLED("Recalled"),
        CLEANED("Removed from shares"),
        REPORTED("Sent"),
        HANDED_OVER("Handed over"),

        HELD_FOR_REVIEW("Held for review"),

        WAITING("Waiting for the module"),

        WITHDRAWN("Withdrawn"),

        LOADED("Loaded"),
    }
}
