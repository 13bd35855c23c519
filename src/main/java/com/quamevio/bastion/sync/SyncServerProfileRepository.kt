/*
 * Keeps sync server profiles as one JSON array string in SharedPreferences, while passwords and
 * key passphrases go to the CredentialStore under the profile id. Every write reads the whole list
 * through loadAll, changes it in memory and rewrites the full array through persist, so toJson and
 * toProfile must use the same field names. save and delete manage the isDefault flag, and
 * defaultProfile falls back to the first entry when no profile carries it.
 */
package com.quamevio.bastion.sync

import android.content.SharedPreferences
import com.quamevio.bastion.sync.model.AuthType
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import org.json.JSONArray
import org.json.JSONObject

class SyncServerProfileRepository(
    private val prefs: SharedPreferences,
    private val credentials: CredentialStore,
) {
    companion object {
        private const val KEY_SERVERS = "sync_server_profiles"
    }

    fun loadAll(): List<SyncServerProfile> {
        // No stored key means nothing has been saved yet.
        val raw = prefs.getString(KEY_SERVERS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { toProfile(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            // One bad entry, such as one without "id", empties the whole result, and a later save
            // or delete then rewrites the key from that empty list.
            emptyList()
        }
    }

    fun defaultProfile(): SyncServerProfile? {
        val all = loadAll()
        return all.firstOrNull { it.isDefault } ?: all.firstOrNull()
    }

    /** Save or replace. Sets secret on CredentialStore, never written to prefs JSON. */
    fun save(
        profile: SyncServerProfile,
        password: String?,
        keyPassphrase: String?,
    ) {
        val list = loadAll().toMutableList()
        // An index of -1 means a new profile, which is appended at the end.
        val idx = list.indexOfFirst { it.id == profile.id }
        // Key material is referenced only by privateKeyPath; secrets go to the CredentialStore.
        val sanitised = profile
        // The first profile saved into an empty list becomes default even if it is passed with
        // isDefault false.
        val merged = if (list.isEmpty()) sanitised.copy(isDefault = true) else sanitised
        if (idx >= 0) {
            list[idx] = merged
        } else {
            list.add(merged)
        }
        // Enforce single default
        if (merged.isDefault) {
            // Other defaults are cleared by id. A non-default save leaves them alone, so replacing
            // the current default with isDefault false leaves no default.
            for (i in list.indices) {
                if (list[i].id != merged.id && list[i].isDefault) {
                    list[i] = list[i].copy(isDefault = false)
                }
            }
        }
        persist(list)
        // Null or blank secrets leave any stored secret for this id unchanged.
        if (!password.isNullOrBlank()) credentials.putPassword(profile.id, password)
        if (!keyPassphrase.isNullOrBlank()) credentials.putKeyPassphrase(profile.id, keyPassphrase)
    }

    /** Persist a host-key fingerprint for a saved profile. */
    fun updateFingerprint(id: String, fingerprint: String?) {
        val list = loadAll().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // Unknown ids are ignored. A null fingerprint is stored as an empty string and read back
        // as null.
        if (idx < 0) return
        list[idx] = list[idx].copy(hostKeyFingerprint = fingerprint)
        persist(list)
    }

    /**
     * Store [lane] for a saved profile.
     * No-op when [lane] is null/blank, the profile is unknown, or the lane is unchanged.
     */
    fun updateLane(
        id: String,
        lane: String?,
    ) {
        // Trims first, so " beta " is stored as "beta", while null or all-space input returns
        // before any read.
        val l = lane?.trim()?.ifEmpty { null } ?: return
        val list = loadAll().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0 || list[idx].lane == l) return
        list[idx] = list[idx].copy(lane = l)
        persist(list)
    }

    fun delete(id: String) {
        val remaining = loadAll().filter { it.id != id }.toMutableList()
        // Removing the default promotes the first remaining profile. An unknown id still rewrites
        // the list and clears its credentials.
        if (remaining.isNotEmpty() && remaining.none { it.isDefault }) {
            remaining[0] = remaining[0].copy(isDefault = true)
        }
        persist(remaining)
        credentials.clear(id)
    }

    private fun persist(profiles: List<SyncServerProfile>) {
        val arr = JSONArray()
        profiles.forEach { arr.put(toJson(it)) }
        // apply() updates the in-memory preferences at once, so the next loadAll sees this list
        // even before the disk write finishes.
        prefs.edit().putString(KEY_SERVERS, arr.toString()).apply()
    }

    private fun toJson(p: SyncServerProfile) = JSONObject().apply {
        put("id", p.id)
        put("name", p.name)
        put("host", p.host)
        put("port", p.port)
        put("username", p.username)
        put("authType", p.authType.name)
        put("privateKeyPath", p.privateKeyPath ?: "")
        put("transport", p.transport.name)
        put("remotePath", p.remotePath)
        put("isDefault", p.isDefault)
        put("hostKeyFingerprint", p.hostKeyFingerprint ?: "")
        put("sourceKind", p.sourceKind.name)
        put("lane", p.lane ?: "")
    }

    /**
     * Only "id" is required, and getString throws without it. Other absent fields fall back, e.g.
     * a missing port to the SFTP default port and a blank remotePath to "/".
     */
    private fun toProfile(o: JSONObject) = SyncServerProfile(
        id = o.getString("id"),
        name = o.optString("name"),
        host = o.optString("host"),
        port = o.optInt("port", Transport.SFTP.defaultPort),
        username = o.optString("username"),
        authType = AuthType.fromKey(o.optString("authType")),
        privateKeyPath = o.optString("privateKeyPath").ifBlank { null },
        transport = Transport.fromKey(o.optString("transport")),
        remotePath = o.optString("remotePath").ifBlank { "/" },
        isDefault = o.optBoolean("isDefault", false),
        hostKeyFingerprint = o.optString("hostKeyFingerprint").ifBlank { null },
        sourceKind = SourceKind.fromKey(o.optString("sourceKind")),
        lane = o.optString("lane").ifBlank { null },
    )
}
