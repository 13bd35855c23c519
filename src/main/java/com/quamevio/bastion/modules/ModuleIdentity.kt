package com.quamevio.bastion.modules

import com.quamevio.bastion.core.enterprise.EnterpriseRole

// The identity announced to a module: mode, role, callsign and team only.
// Unlicensed use reports standalone with empty callsign and team; callsign and
// team are trimmed before they leave.
object ModuleIdentity {

    data class Identity(val mode: String, val role: String, val callsign: String, val team: String)

    fun of(licensed: Boolean, role: EnterpriseRole, callsign: String, team: String): Identity = if (licensed) {
        Identity(
            mode = "enterprise",
            role = when (role) {
                EnterpriseRole.TEAM_MEMBER -> "MEMBER"
                EnterpriseRole.TEAM_ADMIN -> "LEAD"
                EnterpriseRole.GOLD_ADMIN -> "GOLD"
            },
            callsign = callsign.trim(),
            team = team.trim(),
        )
    } else {
        // All arguments are ignored here, so no role, callsign or team reaches the module.
        Identity(mode = "standalone", role = "STANDALONE", callsign = "", team = "")
    }

}
