package com.quamevio.bastion.core.enterprise

import org.json.JSONArray
import org.json.JSONObject

/**
 * The (team, role) grants of a device as JSON — `[{"team":"Alpha","role":"TEAM_ADMIN"}, {"role":"GOLD_ADMIN"}]`,
 * an absent team meaning org-wide — as the server's answers and setup codes carry them, and the
 * rules that tie the active (team, role) pair to a grant set.
 */
object EnterpriseGrants {

    /** The grants in [json]; null, malformed JSON or a non-array gives none. Entries that are no object are skipped. */
    fun parse(json: String?): List<TeamGrant> {
        if (json.isNullOrBlank()) return emptyList()
        val arr = try {
            JSONArray(json)
        } catch (_: Exception) {
            return emptyList()
        }
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A JSON null team reads as "null" through optString, so it is checked first.
            val team = if (o.isNull("team")) null else o.optString("team").trim().takeIf { it.isNotEmpty() }
            TeamGrant(team, EnterpriseRole.fromName(o.optString("role").trim()))
        }.distinct()
    }

    fun serialize(grants: List<TeamGrant>): String {
        val arr = JSONArray()
        grants.forEach { g ->
            arr.put(JSONObject().apply {
                g.team?.let { put("team", it) }
                put("role", g.role.name)
            })
        }
        return arr.toString()
    }

    /**
     * The grants of a device set up before grants were stored: its one [role] at each of its
     * [teams] and the active [team]. With no team a unit admin holds an org-wide grant, anyone
     * else none.
     */
    fun derive(teams: List<String>, team: String, role: EnterpriseRole): List<TeamGrant> {
        val names = (teams + team).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (names.isEmpty()) {
            return if (role == EnterpriseRole.GOLD_ADMIN) listOf(TeamGrant(null, role)) else emptyList()
        }
        return names.map { TeamGrant(it, role) }
    }

    /**
     * The active (team, role) pair to keep under [grants]: the current one while a grant matches
     * it, else the highest grant at the same team (a promotion or demotion), else the highest
     * grant. Org-wide is "" as a team. With no grants the current pair stays.
     */
    fun reconcileActive(grants: List<TeamGrant>, team: String, role: EnterpriseRole): Pair<String, EnterpriseRole> {
        if (grants.isEmpty()) return team to role
        if (grants.any { (it.team ?: "") == team && it.role == role }) return team to role
        val pick = grants.filter { (it.team ?: "") == team }.maxByOrNull { it.role.ordinal }
            ?: grants.maxByOrNull { it.role.ordinal }!!
        return (pick.team ?: "") to pick.role
    }
}
