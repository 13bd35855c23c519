package com.quamevio.bastion.core.profile

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Operational profiles, stored as a JSON array under `operational_profiles`, and the active one's
 * id under `active_profile_id`. The default "General" profile is always there and cannot be
 * deleted, so there is always an active profile.
 */
class ProfileRepository(private val prefs: SharedPreferences) {

    companion object {
        private const val KEY_PROFILES = "operational_profiles"
        private const val KEY_ACTIVE = "active_profile_id"
        const val DEFAULT_ID = "default"
    }

    /** Every profile, the default one first when it was never stored. */
    fun loadAll(): List<OperationalProfile> {
        val stored = prefs.getString(KEY_PROFILES, null)?.let { raw ->
            try {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { toProfile(arr.getJSONObject(it)) }
            } catch (_: Exception) {
                emptyList()
            }
        } ?: emptyList()
        return if (stored.any { it.id == DEFAULT_ID }) stored else listOf(OperationalProfile.general()) + stored
    }

    fun activeProfile(): OperationalProfile {
        val all = loadAll()
        val id = prefs.getString(KEY_ACTIVE, DEFAULT_ID)
        return all.firstOrNull { it.id == id } ?: all.first { it.id == DEFAULT_ID }
    }

    fun setActive(id: String) {
        prefs.edit().putString(KEY_ACTIVE, id).apply()
    }

    /** Save or replace by id. */
    fun save(profile: OperationalProfile) {
        val list = loadAll().toMutableList()
        val idx = list.indexOfFirst { it.id == profile.id }
        if (idx >= 0) list[idx] = profile else list.add(profile)
        persist(list)
    }

    /** Deletes [id] unless it is the default profile; a deleted active profile hands over to the default. */
    fun delete(id: String) {
        if (id == DEFAULT_ID) return
        persist(loadAll().filter { it.id != id })
        if (prefs.getString(KEY_ACTIVE, DEFAULT_ID) == id) setActive(DEFAULT_ID)
    }

    private fun persist(profiles: List<OperationalProfile>) {
        val arr = JSONArray()
        profiles.forEach { arr.put(toJson(it)) }
        prefs.edit().putString(KEY_PROFILES, arr.toString()).apply()
    }

    private fun toJson(p: OperationalProfile) = JSONObject().apply {
        put("id", p.id)
        put("name", p.name)
        // No AOR is stored as "" and read back as null.
        put("aor", p.aor?.name ?: "")
        put("locationContext", p.locationContext)
        put("bloodChitNationality", p.bloodChitNationality.name)
        put("customBloodChitText", p.customBloodChitText)
    }

    private fun toProfile(o: JSONObject) = OperationalProfile(
        id = o.getString("id"),
        name = o.optString("name"),
        aor = AOR.fromKey(o.optString("aor")),
        locationContext = o.optString("locationContext"),
        bloodChitNationality = BloodChitNationality.fromKey(o.optString("bloodChitNationality")),
        customBloodChitText = o.optString("customBloodChitText"),
    )
}
