package com.quamevio.bastion.sync.backup

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Values as a tagged JSON so types round-trip exactly (Set<String> especially). */
object PrefsAllowList {

    // The portability allow-list: only these preference keys are backed up
    // and restored.
    val INCLUDE: Set<String> = setOf(
        // operational profiles + active selection
        "operational_profiles", "active_profile_id",
        // emergency chit
        "chit_name", "chit_blood_type", "chit_allergies", "chit_conditions",
        "chit_contact_name", "chit_contact_phone", "chit_medications", "chit_notes",
        // assistance reports
        "assistance_reports",
        // server profiles
        "sync_server_profiles",
        // library UX + reader prefs
        "lib_favorites", "lib_default_import_mode", "lib_reader_font_size",
        "lib_reader_night_mode", "lib_categories_ported",
        // tools UX
        "tools_favorites", "tools_grid_columns", "tools_categories_ported",
        // migration sentinels
        "categories_key_merge_v2_done", "mobi_reindex_v1_done",
        // map presentation: layer toggles, view center/zoom, coordinate
        // format, pending focus target
        "map_layer_states", "map_last_center_lat", "map_last_center_lng",
        "map_last_zoom", "map_coordinate_format", "map_focus_waypoint_id",
        // FAB placement + "don't show again" opt-out
        "fab_suppressed", "fab_x", "fab_y",
    )

    /**
     * Only allow-listed keys that are present on this device are written. Each value becomes {"t":
     * tag, "v": value}, for example fab_x Float 1.5 becomes {"t":"f","v":1.5}.
     */
    fun extract(prefs: SharedPreferences): JSONObject {
        val all = prefs.all
        val out = JSONObject()
        for (key in INCLUDE) {
            val v = all[key] ?: continue
            val tagged = JSONObject()
            // JSONObject has no float put, so Float is widened to Double here and narrowed back
            // when restored. Set elements are stored as strings, in no guaranteed order.
            when (v) {
                is Boolean -> tagged.put("t", "b").put("v", v)
                is Long -> tagged.put("t", "l").put("v", v)
                is Int -> tagged.put("t", "i").put("v", v)
                is Float -> tagged.put("t", "f").put("v", v.toDouble())
                is String -> tagged.put("t", "s").put("v", v)
                is Set<*> -> tagged.put("t", "ss")
                    .put("v", JSONArray(v.map { it.toString() }))
                else -> continue // unexpected type: skip, don't crash the backup
            }
            out.put(key, tagged)
        }
        return out
    }

    /**
     * A malformed entry (missing "t"/"v" or a wrong type) throws before commit, so the stored
     * preferences stay unchanged.
     */
    @Throws(JSONException::class)
    fun apply(prefs: SharedPreferences, staged: JSONObject) {
        val e = prefs.edit()
        // Clear the allow-listed keys first so "absent in backup" restores
        // to default rather than keeping this device's current value.
        for (key in INCLUDE) e.remove(key)
        val keys = staged.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys outside the list are ignored, so a backup cannot plant arbitrary preferences.
            if (key !in INCLUDE) continue // never apply anything outside the list
            val tagged = staged.getJSONObject(key)
            // An unknown tag writes nothing, so that key stays removed and falls back to its
            // default.
            when (tagged.getString("t")) {
                "b" -> e.putBoolean(key, tagged.getBoolean("v"))
                "l" -> e.putLong(key, tagged.getLong("v"))
                "i" -> e.putInt(key, tagged.getInt("v"))
                "f" -> e.putFloat(key, tagged.getDouble("v").toFloat())
                "s" -> e.putString(key, tagged.getString("v"))
                "ss" -> {
                    val arr = tagged.getJSONArray("v")
                    // Duplicate strings in the array collapse into one set entry.
                    val set = HashSet<String>(arr.length())
                    for (i in 0 until arr.length()) set.add(arr.getString(i))
                    e.putStringSet(key, set)
                }
            }
        }
        // All removals and puts land in this single commit.
        e.commit() // synchronous write
    }
}
