package com.quamevio.bastion.core.enterprise

/**
 * Roles rank by EnterpriseRole ordinal. An org-wide grant has a null team, which activeGrant
 * matches against an empty teamName, so a blank teamName selects the org-wide pairing. With no
 * grants, primaryGrant and activeGrant return null.
 */
data class EnterpriseIdentity(
    val deviceId: String,
    val callsign: String,
    val teamName: String,           // active team
    val role: EnterpriseRole,       // active role
    val teams: List<String> = emptyList(), // teams named by the grants
    val grants: List<TeamGrant> = emptyList(), // every (team, role) pair held
    val serverProvisioned: Boolean = false,    // true when the stored grants are authoritative
) {
    /** True if at least one grant is held. */
    val isProvisioned: Boolean get() = grants.isNotEmpty()

    /** All roles held at any team, deduped and sorted low→high. */
    fun rolesHeld(): List<EnterpriseRole> = grants.map { it.role }.distinct().sortedBy { it.ordinal }

    /** True if any grant exists at the given role. */
    fun hasGrantFor(role: EnterpriseRole): Boolean = grants.any { it.role == role }

    /** Team names this device holds a specific role at (org-wide grants without a team are skipped). */
    fun teamsForRole(role: EnterpriseRole): List<String> =
        grants.filter { it.role == role }.mapNotNull { it.team }.distinct()

    /** The highest-rank grant, for callers that want a single role+team summary. */
    fun primaryGrant(): TeamGrant? = grants.maxByOrNull { it.role.ordinal }

    /** The grant matching the active (teamName, role) pair. */
    fun activeGrant(): TeamGrant? = grants.firstOrNull { it.role == role && (it.team ?: "") == teamName }
}
