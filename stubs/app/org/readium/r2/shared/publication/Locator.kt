// Stand-in for Readium's org.readium.r2.shared.publication.Locator: a place in a publication, with
// its JSON form.
package org.readium.r2.shared.publication

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.extensions.optNullableDouble
import org.readium.r2.shared.extensions.optNullableString
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

data class Locator(
    val href: Url,
    val mediaType: MediaType,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text(),
) {
    data class Locations(
        val fragments: List<String> = emptyList(),
        /** Place within the resource, 0..1. */
        val progression: Double? = null,
        /** 1-based index in the publication's positions. */
        val position: Int? = null,
        /** Place within the whole publication, 0..1. */
        val totalProgression: Double? = null,
        val otherLocations: Map<String, Any> = emptyMap(),
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            if (fragments.isNotEmpty()) put("fragments", JSONArray(fragments))
            progression?.let { put("progression", it) }
            position?.let { put("position", it) }
            totalProgression?.let { put("totalProgression", it) }
            otherLocations.forEach { (k, v) -> put(k, v) }
        }

        companion object {
            private val KNOWN = setOf("fragments", "fragment", "progression", "position", "totalProgression")

            fun fromJSON(json: JSONObject?): Locations {
                if (json == null) return Locations()
                val fragments = json.optJSONArray("fragments")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?: json.optNullableString("fragment")?.let { listOf(it) }
                    ?: emptyList()
                val others = json.keys().asSequence().filter { it !in KNOWN }.associateWith { json.get(it) }
                return Locations(
                    fragments = fragments,
                    progression = json.optNullableDouble("progression")?.takeIf { it in 0.0..1.0 },
                    position = json.optNullableDouble("position")?.toInt()?.takeIf { it > 0 },
                    totalProgression = json.optNullableDouble("totalProgression")?.takeIf { it in 0.0..1.0 },
                    otherLocations = others,
                )
            }
        }
    }

    data class Text(
        val before: String? = null,
        val highlight: String? = null,
        val after: String? = null,
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            before?.let { put("before", it) }
            highlight?.let { put("highlight", it) }
            after?.let { put("after", it) }
        }

        companion object {
            fun fromJSON(json: JSONObject?): Text = Text(
                json?.optNullableString("before"),
                json?.optNullableString("highlight"),
                json?.optNullableString("after"),
            )
        }
    }

    /** This locator with the given locations changed. */
    fun copyWithLocations(
        fragments: List<String> = locations.fragments,
        progression: Double? = locations.progression,
        position: Int? = locations.position,
        totalProgression: Double? = locations.totalProgression,
        otherLocations: Map<String, Any> = locations.otherLocations,
    ): Locator = copy(locations = Locations(fragments, progression, position, totalProgression, otherLocations))

    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href.toString())
        put("type", mediaType.toString())
        title?.let { put("title", it) }
        val l = locations.toJSON()
        if (l.length() > 0) put("locations", l)
        val t = text.toJSON()
        if (t.length() > 0) put("text", t)
    }

    companion object {
        /** The locator in [json]; null when it has no usable href or type. */
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.optNullableString("href")?.let { Url(it) } ?: return null
            val type = json.optNullableString("type")?.let { MediaType(it) } ?: return null
            return Locator(
                href = href,
                mediaType = type,
                title = json.optNullableString("title"),
                locations = Locations.fromJSON(json.optJSONObject("locations")),
                text = Text.fromJSON(json.optJSONObject("text")),
            )
        }
    }
}

/** A batch of locators, as search gives them. */
class LocatorCollection(val locators: List<Locator> = emptyList())
