package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializer for the mesh-shareable form of a [WaypointEntity].
 *
 * The waypoint is packaged as a GeoJSON `"Feature"` with a `Point` geometry, the full
 * waypoint record in `properties`, and a top-level `"bastionWaypoint"` discriminant that
 * carries the waypoint id so the receiver can tell a waypoint apart from other GeoJSON.
 *
 * A null callsign or AOR tag is written as an explicit JSON null and re-read as null.
 */
object WaypointSyncArtifact {

    const val EXTENSION = "geojson"

    /** Serialize to a mesh-sync waypoint Feature string. */
    fun serialize(w: WaypointEntity): String = JSONObject().apply {
        put("type", "Feature")
        put("geometry", JSONObject().apply {
            put("type", "Point")
            // GeoJSON puts longitude first; parse reads index 1 as lat and index 0 as lng, so both
            // sides must keep this order.
            put("coordinates", JSONArray().put(w.lng).put(w.lat))
        })
        put("properties", JSONObject().apply {
            put("id", w.id)
            put("title", w.title)
            put("notes", w.notes)
            put("mgrs", w.mgrs)
            putOrNull("authorCallsign", w.authorCallsign)
            putOrNull("aorTag", w.aorTag)
        })
        // Only the presence of this key marks a waypoint; parse takes the id from properties, not
        // from here.
        put("bastionWaypoint", JSONObject().put("id", w.id))
    }.toString(2)

    /** A decoded mesh-sync waypoint. */
    data class Parsed(
        val id: String,
        val title: String,
        val lat: Double,
        val lng: Double,
        val mgrs: String,
        val notes: String,
        val authorCallsign: String?,
        val aorTag: String?,
    )

    /**
     * Parse a mesh-shareable waypoint Feature. Returns null — without throwing —
     * for non-waypoint GeoJSON, unparseable input, or valid JSON of the wrong shape
     * (missing `geometry`/`properties`).
     */
    fun parse(json: String): Parsed? = runCatching {
        val root = JSONObject(json)
        // Throws when the discriminant is absent, and runCatching turns that into a null result
        // for plain GeoJSON.
        require(root.has("bastionWaypoint"))
        val props = root.getJSONObject("properties")
        val coords = root.getJSONObject("geometry").getJSONArray("coordinates")
        // A missing id throws and yields null; other missing fields fall back to defaults.
        Parsed(
            id = props.getString("id"),
            title = props.optString("title", "Waypoint"),
            lat = coords.getDouble(1),
            lng = coords.getDouble(0),
            mgrs = props.optString("mgrs", ""),
            notes = props.optString("notes", ""),
            authorCallsign = props.optStringOrNull("authorCallsign"),
            aorTag = props.optStringOrNull("aorTag"),
        )
    }.getOrNull()

    // "key": value, or "key": null when value is null.
    private fun JSONObject.putOrNull(key: String, value: String?) {
        // org.json drops the key when put is given a null, so JSONObject.NULL keeps an explicit
        // null in the output.
        put(key, value ?: JSONObject.NULL)
    }

    // null when the key is missing, explicitly JSON null, OR empty. An empty string
    // must not sync as a present-but-empty callsign/tag.
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key, null)?.takeIf { it.isNotEmpty() } else null
}
