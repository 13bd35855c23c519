package com.quamevio.bastion.core.enterprise

import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray

class EnterpriseIdentityStore(private val prefs: SharedPreferences) {

    companion object {
        private const val KEY_DEVICE_ID = "enterprise_device_id"
        private const val KEY_CALLSIGN  = "enterprise_callsign"
        private const val KEY_TEAM      = "enterprise_team"
        private const val KEY_ROLE      = "enterprise_role"
        private const val KEY_TEAMS     = "enterprise_teams"
        private const val KEY_GRANTS       = "enterprise_grants"
        private const val KEY_GRANTS_AUTH  = "enterprise_grants_auth"
    }

    /**
     * Load identity.
     *
     * Precedence:
     *  1. Stored grants (server-pushed via [applyServerIdentity] or added manually), when present.
     *  2. Otherwise grants derived from the team list and active team/role ([EnterpriseGrants.derive]).
     *
     * The identity is server-provisioned only when stored grants are non-empty and flagged
     * authoritative.
     */
    fun load(): EnterpriseIdentity {
        val role     = EnterpriseRole.fromName(prefs.getString(KEY_ROLE, null))
        val team     = prefs.getString(KEY_TEAM, "") ?: ""

        // This checks key presence, not content. Once any set is stored, even an empty one, derive
        // is no longer used until clearGrants removes the key.
        val grants: List<TeamGrant> = when {
            // Grants set (authoritative OR manual) → return them.
            prefs.contains(KEY_GRANTS) -> EnterpriseGrants.parse(prefs.getString(KEY_GRANTS, null))
            // Single-team identity derived from team/role.
            else -> EnterpriseGrants.derive(loadTeams(), team, role)
        }
        // Authoritative only when stored grants exist and were flagged authoritative.
        val serverAuthoritative = prefs.contains(KEY_GRANTS) && grants.isNotEmpty() &&
            prefs.getBoolean(KEY_GRANTS_AUTH, false)

        return EnterpriseIdentity(
            deviceId          = ensureDeviceId(),
            callsign          = prefs.getString(KEY_CALLSIGN, "") ?: "",
            teamName          = team,
            role              = role,
            teams             = grants.mapNotNull { it.team }.distinct(),
            grants            = grants,
            serverProvisioned = serverAuthoritative,
        )
    }

    /**
     * Replace the grant set and store whether it is authoritative. Re-anchors the active
     * (team, role) pair via [EnterpriseGrants.reconcileActive].
     */
    fun setGrants(grants: List<TeamGrant>, authoritative: Boolean) {
        // This reads the current team and role before the edit below overwrites them.
        val (nextTeam, nextRole) = EnterpriseGrants.reconcileActive(
            grants,
            prefs.getString(KEY_TEAM, "") ?: "",
            EnterpriseRole.fromName(prefs.getString(KEY_ROLE, null)),
        )
        prefs.edit()
            .putString(KEY_GRANTS, EnterpriseGrants.serialize(grants))
            .putBoolean(KEY_GRANTS_AUTH, authoritative)
            .putString(KEY_TEAM, nextTeam)
            .putString(KEY_ROLE, nextRole.name)
            .apply()
    }

    /** Switch the active (team, role) pair. [team] may be null for an org-wide grant. */
    fun setActive(team: String?, role: EnterpriseRole) {
        prefs.edit()
            .putString(KEY_TEAM, team ?: "")
            .putString(KEY_ROLE, role.name)
            .apply()
    }

    /**
     * Add a manual grant (blank team means org-wide). Persists as a NON-authoritative set
     * and makes it the active pairing.
     */
    fun addManualGrant(team: String?, role: EnterpriseRole) {
        // A blank or whitespace team becomes null, meaning org-wide, and it matches existing
        // org-wide grants on null.
        val key = team?.trim()?.takeIf { it.isNotEmpty() }
        val current = load().grants
        // A duplicate pairing leaves the set unchanged, but it is still rewritten as
        // non-authoritative below.
        val next    = if (current.none { it.team == key && it.role == role }) {
            current + TeamGrant(key, role)
        } else {
            current
        }
        setGrants(next, authoritative = false)
        // This must run after setGrants, which rewrites the team and role keys. Running it
        // afterwards makes the added pair active whatever reconcileActive picked.
        setActive(key, role)
    }

    /** Remove one grant pairing and store the rest as non-authoritative. */
    fun removeManualGrant(team: String?, role: EnterpriseRole) {
        val key  = team?.trim()?.takeIf { it.isNotEmpty() }
        // Removing the last grant stores an empty set, which load keeps and does not re-derive.
        val next = load().grants.filterNot { it.team == key && it.role == role }
        setGrants(next, authoritative = false)
    }

    /** Drop all stored grants. Subsequent [load] re-derives from team/role. */
    fun clearGrants() {
        prefs.edit().remove(KEY_GRANTS).remove(KEY_GRANTS_AUTH).apply()
    }

    /**
     * Authoritative push from the enterprise server: grants + callsign. Empty grants leave the
     * stored set untouched.
     */
    fun applyServerIdentity(grants: List<TeamGrant>, callsign: String?) {
        // An empty push is ignored, so the server cannot clear the stored grants this way.
        if (grants.isNotEmpty()) setGrants(grants, authoritative = true)
        if (!callsign.isNullOrBlank()) {
            // Only apply over a blank stored callsign.
            if ((prefs.getString(KEY_CALLSIGN, "") ?: "").isBlank()) {
                setCallsign(callsign)
            }
        }
    }

    fun setCallsign(callsign: String) {
        prefs.edit().putString(KEY_CALLSIGN, callsign.trim()).apply()
    }

    /** Set the active team by name, adding it to the team list if missing. */
    fun setTeam(teamName: String) {
        val trimmed = teamName.trim()
        prefs.edit().putString(KEY_TEAM, trimmed).apply()
        // Add to team list if not already present
        if (trimmed.isNotEmpty() && trimmed !in loadTeams()) {
            saveTeams(loadTeams() + trimmed)
        }
    }

    /** Add a team name to the device's team list. */
    fun addTeam(teamName: String) {
        val trimmed = teamName.trim()
        if (trimmed.isEmpty()) return
        val current = loadTeams()
        if (trimmed !in current) saveTeams(current + trimmed)
        // If no active team yet, make this the active one
        val active = prefs.getString(KEY_TEAM, "") ?: ""
        // The first team added while none is active becomes the active team.
        if (active.isBlank()) prefs.edit().putString(KEY_TEAM, trimmed).apply()
    }

    /** Remove a team name from the device's team list. */
    fun removeTeam(teamName: String) {
        val trimmed = teamName.trim()
        val updated = loadTeams().filter { it != trimmed }
        saveTeams(updated)
        // If active team was removed, switch to first remaining or blank
        val active = prefs.getString(KEY_TEAM, "") ?: ""
        if (active == trimmed) {
            val first = updated.firstOrNull() ?: ""
            prefs.edit().putString(KEY_TEAM, first).apply()
        }
    }

    fun setRole(role: EnterpriseRole) {
        prefs.edit().putString(KEY_ROLE, role.name).apply()
    }

    private fun loadTeams(): List<String> {
        return try {
            // Missing or unparsable JSON yields an empty list instead of throwing.
            val json = prefs.getString(KEY_TEAMS, "[]") ?: "[]"
            val arr  = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) { emptyList() }
    }

    private fun saveTeams(teams: List<String>) {
        prefs.edit().putString(KEY_TEAMS, JSONArray(teams).toString()).apply()
    }

    private fun ensureDeviceId(): String {
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        // These are the first 8 hex digits of a dashless UUID, uppercased, for example "3F2A9C1B".
        // The ID is created on the first load and reused after that.
        val newId = UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
        prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
        return newId
    }
}
