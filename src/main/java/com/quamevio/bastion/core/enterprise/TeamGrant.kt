package com.quamevio.bastion.core.enterprise

/**
 * One (team, role) membership. A device can hold different roles in different teams; a grant is
 * one such membership, and [EnterpriseIdentity] holds the set it can switch between.
 */
data class TeamGrant(val team: String?, val role: EnterpriseRole)
