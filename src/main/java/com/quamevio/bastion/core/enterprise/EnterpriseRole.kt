package com.quamevio.bastion.core.enterprise

/**
 * Declaration order is the power ladder. atLeast compares ordinals, so reordering or inserting a
 * constant changes every permission check.
 */
enum class EnterpriseRole(val displayName: String, val blurb: String) {
    TEAM_MEMBER("Team Member", "Publishes to own lane; reads unit + own team"),
    TEAM_ADMIN("Team Admin", "Curates the whole team subtree; promotes to unit"),
    GOLD_ADMIN("Unit Admin", "Authors the unit gold copy; full control");

    /** True if this role is at least as powerful as [other] (mirrors the ladder order). */
    fun atLeast(other: EnterpriseRole): Boolean = ordinal >= other.ordinal

    companion object {
        /**
         * Matching is on the constant name, not displayName. Null or unknown names fall back to
         * the lowest role, e.g. "Unit Admin" gives TEAM_MEMBER.
         */
        fun fromName(name: String?): EnterpriseRole =
            entries.firstOrNull { it.name == name } ?: TEAM_MEMBER
    }
}
