package com.quamevio.bastion.sync.provisioning

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base pins from a provisioning bundle whose target is not on this device yet, kept in
 * [SharedPreferences] as a JSON array until a later merge resolves them.
 */
class DeferredPinStore(private val prefs: SharedPreferences) {

    /** The pins still waiting, in the order they were stored; nothing stored or unreadable gives none. */
    fun pending(): List<ProvisioningBundle.BasePin> {
        val raw = prefs.getString(KEY_PENDING, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                ProvisioningBundle.BasePin(o.getString("kind"), o.getString("ref"), o.optString("label", ""))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Replaces the whole list; an empty one clears the store. */
    fun set(pins: List<ProvisioningBundle.BasePin>) {
        if (pins.isEmpty()) {
            prefs.edit().remove(KEY_PENDING).apply()
            return
        }
        val arr = JSONArray()
        pins.forEach { arr.put(JSONObject().put("kind", it.kind).put("ref", it.ref).put("label", it.label)) }
        prefs.edit().putString(KEY_PENDING, arr.toString()).apply()
    }

    private companion object {
        const val KEY_PENDING = "provisioning_deferred_pins"
    }
}
