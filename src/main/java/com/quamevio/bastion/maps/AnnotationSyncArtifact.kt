package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationLayerEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes one annotation layer as a portable GeoJSON FeatureCollection and parses it
 * back. Pure string-in, string-out.
 */
object AnnotationSyncArtifact {

    const val EXTENSION = "geojson"

    /** The layer header carried in the `bastionLayer` foreign member of the collection. */
    data class ParsedLayer(
        val id: String,
        val name: String,
        val authorCallsign: String?,
        val aorTag: String?
    )

    data class ParsedObject(
        val id: String,
        val type: String,
        val geometryJson: String,
        val notes: String,
        val colorToken: String?,
        val icon: String?,
        val aorTag: String?
    )

    data class Parsed(
        val layer: ParsedLayer,
        val objects: List<ParsedObject>
    )

    fun serialize(
        layer: AnnotationLayerEntity,
        objects: List<AnnotationEntity>
    ): String {
        val root = JSONObject()
        root.put("type", "FeatureCollection")
        root.put("bastionLayer", JSONObject().apply {
            put("id", layer.id)
            put("name", layer.name)
            putOrNull("authorCallsign", layer.authorCallsign)
            putOrNull("aorTag", layer.aorTag)
        })
        val features = JSONArray()
        objects.forEach { obj ->
            // A geometry string that is not valid JSON can't be embedded, so the object is skipped.
            val geometry = runCatching { JSONObject(obj.geometryJson) }.getOrNull()
                ?: return@forEach
            features.put(JSONObject().apply {
                put("type", "Feature")
                put("geometry", geometry)
                put("properties", JSONObject().apply {
                    put("id", obj.id)
                    put("type", obj.type)
                    put("notes", obj.notes)
                    putOrNull("color", obj.colorToken)
                    putOrNull("icon", obj.icon)
                    putOrNull("aorTag", obj.aorTag)
                })
            })
        }
        root.put("features", features)
        /**
         * Indented by two spaces per level.
         */
        return root.toString(2)
    }

    /**
     * Reads the `bastionLayer` header and extracts features; null on any structural
     * problem (not JSON, missing/invalid header).
     */
    fun parse(json: String): Parsed? = runCatching {
        val root = JSONObject(json)
        // A missing header, or a header without a string id or name, throws here and makes the
        // whole parse return null.
        val meta = root.getJSONObject("bastionLayer")
        val layer = ParsedLayer(
            id = meta.getString("id"),
            name = meta.getString("name"),
            authorCallsign = meta.optStringOrNull("authorCallsign"),
            aorTag = meta.optStringOrNull("aorTag")
        )
        // A missing features array is not an error; the layer is returned with no objects.
        val features = root.optJSONArray("features") ?: JSONArray()
        val objects = mutableListOf<ParsedObject>()
        for (i in 0 until features.length()) {
            val feature = features.optJSONObject(i) ?: continue
            // Features without a geometry object or without an id are skipped.
            val geometry = feature.optJSONObject("geometry") ?: continue
            val props = feature.optJSONObject("properties") ?: JSONObject()
            objects.add(
                ParsedObject(
                    id = props.optStringOrNull("id") ?: continue,
                    type = props.optString("type", "PIN"),
                    geometryJson = geometry.toString(),
                    notes = props.optString("notes", ""),
                    colorToken = props.optStringOrNull("color"),
                    icon = props.optStringOrNull("icon"),
                    aorTag = props.optStringOrNull("aorTag")
                )
            )
        }
        Parsed(layer, objects)
    }.getOrNull()

    /** Writes nulls explicitly as [JSONObject.NULL]; a plain put with null would remove the key. */
    private fun JSONObject.putOrNull(key: String, value: String?) {
        put(key, value ?: JSONObject.NULL)
    }

    /**
     * JSON null is checked first so it is never read as a string, and an empty string becomes
     * null. An empty authorCallsign is therefore read back as null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key, null)?.ifEmpty { null } else null
}
