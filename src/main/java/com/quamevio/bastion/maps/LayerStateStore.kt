/*
 * Round-trips MapLayerState entries through one preference string holding a JSON array; save
 * overwrites the array and load rebuilds a map keyed by pack id.
 */
package com.quamevio.bastion.maps

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists per-pack layer state (visibility, opacity, draw order, zoom lock) as one JSON blob in preferences.
 */
class LayerStateStore(private val prefs: SharedPreferences) {

    fun load(): Map<String, MapLayerState> {
        // A missing value yields an empty map, as does any parse failure below.
        val raw = prefs.getString(KEY, null) ?: return emptyMap()
        return try {
            val arr = JSONArray(raw)
            buildMap(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val id = o.getString("id")
                    // Absent fields default to visible, opacity 1.0 and order 0; lockZoom stays
                    // null unless stored; a duplicate id keeps the later entry.
                    put(id, MapLayerState(
                        pkgId      = id,
                        visible    = o.optBoolean("visible", true),
                        opacity    = o.optDouble("opacity", 1.0).toFloat(),
                        order      = o.optInt("order", 0),
                        lockZoom   = if (o.has("lockZoom")) o.optInt("lockZoom") else null
                    ))
                }
            }
        } catch (_: Exception) {
            // One malformed entry, such as one without an id, discards every state.
            emptyMap()
        }
    }

    fun save(states: Collection<MapLayerState>) {
        val arr = JSONArray()
        for (s in states) {
            arr.put(JSONObject()
                .put("id", s.pkgId)
                .put("visible", s.visible)
                .put("opacity", s.opacity.toDouble())
                .put("order", s.order)
                .apply { s.lockZoom?.let { put("lockZoom", it) } })
        }
        // Replaces the whole blob, so states not passed here are lost.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private companion object { const val KEY = "map_layer_states" }
}
