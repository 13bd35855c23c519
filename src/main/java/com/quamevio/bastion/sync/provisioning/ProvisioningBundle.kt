/*
 * Holds a provisioning bundle as an immutable value and converts it to and from JSON with
 * org.json. Parsing goes through fromJson (or parse for raw text), which turns each top-level
 * section array into a list of nested value types; an absent section becomes an empty list and an
 * absent optional field gets a fixed default. toJson writes every section back as an array.
 * Companion helpers work from a bundle's file name alone: they choose a user-facing source
 * description and a numeric priority for ordering bundles that carry the same section.
 */
package com.quamevio.bastion.sync.provisioning

import org.json.JSONArray
import org.json.JSONObject

/**
 * The section lists and license default to empty, so a bundle can be built with only createdAt and
 * sourceLabel.
 */
data class ProvisioningBundle(
    val version: Int = BUNDLE_VERSION,
    val createdAt: Long,
    val sourceLabel: String,
    val categories: List<Category> = emptyList(),
    val profiles: List<Profile> = emptyList(),
    val loadouts: List<Loadout> = emptyList(),
    val servers: List<Server> = emptyList(),
    val waypoints: List<Waypoint> = emptyList(),
    val basePins: List<BasePin> = emptyList(),
    // License token; empty string when the bundle carries none.
    val license: String = "",
    // Revoked {kind, ref, maxVersion?} entries.
    val revocations: List<Revocation> = emptyList()
) {

    companion object {
        const val BUNDLE_VERSION = 1
        /**
         * This name and GOLD_BUNDLE_NAME are matched exactly, case included, by sourceForUser and
         * applyPriority; any other file name falls to their default branch.
         */
        const val TEAM_BUNDLE_NAME = "bastion_team.bpb"
        const val GOLD_BUNDLE_NAME = "bastion_config.bpb"

        /** A string field, or null when it is absent, JSON null or empty. */
        private fun optStringOrNull(o: JSONObject, key: String): String? =
            if (o.has(key) && !o.isNull(key)) o.optString(key).ifEmpty { null } else null

        // Display who a bundle came from. Gold → "your unit"; team → "your team lead" (named
        // when sourceLabel is "Team <NAME> baseline"); anything else → the passed sourceLabel,
        // with a blank one falling back to "your unit".
        fun sourceForUser(fileName: String, sourceLabel: String): String = when (fileName) {
            GOLD_BUNDLE_NAME -> "your unit"
            // For example, the label "  Team Alpha baseline " trims to "Team Alpha baseline", and
            // the group captures "Alpha", giving "your team lead (Alpha)". A label of "Team
            // baseline" captures only spaces, so the blank check falls back to the unnamed form.
            TEAM_BUNDLE_NAME -> {
                val team = Regex("""^Team (.+) baseline$""")
                    .find(sourceLabel.trim())?.groupValues?.get(1)
                if (!team.isNullOrBlank()) "your team lead ($team)" else "your team lead"
            }
            else -> sourceLabel.ifBlank { "your unit" }
        }

        // Apply ordering when several bundles carry the same section. LOWER = higher
        // priority: gold(0), team(1), anything else(2).
        fun applyPriority(fileName: String): Int = when (fileName) {
            // When sorting ascending by this value, gold, team and other bundles come in that
            // order. Two bundles that are neither gold nor team tie at 2.
            GOLD_BUNDLE_NAME -> 0
            TEAM_BUNDLE_NAME -> 1
            else -> 2
        }

        /**
         * Required fields are read with getString or getDouble, so a missing one throws
         * JSONException and no bundle is returned. A section element that is not a JSON object
         * also throws.
         */
        fun fromJson(root: JSONObject): ProvisioningBundle {
            // A missing version or createdAt falls back to BUNDLE_VERSION or 0. Neither value is
            // checked here.
            val version = root.optInt("version", BUNDLE_VERSION)
            val createdAt = root.optLong("createdAt", 0L)
            val sourceLabel = root.optString("sourceLabel", "")

            // optJSONArray gives null both when the key is absent and when it holds a non-array,
            // so either case yields an empty list. The same pattern is used for every section
            // below.
            val categories = root.optJSONArray("categories")?.let { arr ->
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    Category(
                        module = o.getString("module"),
                        name = o.getString("name"),
                        colorToken = optStringOrNull(o, "colorToken"),
                        sortOrder = o.optInt("sortOrder", 0)
                    )
                }
            } ?: emptyList()

            val profiles = root.optJSONArray("profiles")?.let { arr ->
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    // aor goes through optStringOrNull, so an empty string reads as null.
                    // locationContext keeps an empty string as-is.
                    Profile(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        aor = optStringOrNull(o, "aor"),
                        locationContext = o.optString("locationContext", "")
                    )
                }
            } ?: emptyList()

            val loadouts = root.optJSONArray("loadouts")?.let { arr ->
                List(arr.length()) { i ->
                    val lo = arr.getJSONObject(i)
                    // A loadout with no apps array parses with an empty app list instead of
                    // failing.
                    val apps = lo.optJSONArray("apps")?.let { aa ->
                        List(aa.length()) { j ->
                            val a = aa.getJSONObject(j)
                            Loadout.App(
                                packageName = a.getString("packageName"),
                                customLabel = a.optString("customLabel", ""),
                                primaryCategoryName = optStringOrNull(a, "primaryCategoryName"),
                                sortOrder = a.optInt("sortOrder", 0)
                            )
                        }
                    } ?: emptyList()
                    Loadout(
                        id = lo.getString("id"),
                        name = lo.getString("name"),
                        profileId = optStringOrNull(lo, "profileId"),
                        apps = apps
                    )
                }
            } ?: emptyList()

            val servers = root.optJSONArray("servers")?.let { arr ->
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    // Only id, name and host are required. A missing port reads as 22, authType as
                    // "PASSWORD", transport as "SFTP" and remotePath as "/".
                    Server(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        host = o.getString("host"),
                        port = o.optInt("port", 22),
                        username = o.optString("username", ""),
                        authType = o.optString("authType", "PASSWORD"),
                        transport = o.optString("transport", "SFTP"),
                        remotePath = o.optString("remotePath", "/"),
                        isDefault = o.optBoolean("isDefault", false)
                    )
                }
            } ?: emptyList()

            val waypoints = root.optJSONArray("waypoints")?.let { arr ->
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    // lat and lng are required through getDouble. The remaining text fields
                    // default to empty, except aorTag, which becomes null.
                    Waypoint(
                        id = o.getString("id"),
                        title = o.getString("title"),
                        lat = o.getDouble("lat"),
                        lng = o.getDouble("lng"),
                        mgrs = o.optString("mgrs", ""),
                        notes = o.optString("notes", ""),
                        aorTag = optStringOrNull(o, "aorTag")
                    )
                }
            } ?: emptyList()

            val basePins = root.optJSONArray("basePins")?.let { arr ->
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    BasePin(
                        kind = o.getString("kind"),
                        ref = o.getString("ref"),
                        label = o.optString("label", "")
                    )
                }
            } ?: emptyList()

            val license = root.optString("license", "")

            // Bundles without revocations get an empty list.
            val revocations = root.optJSONArray("revocations")?.let { arr ->
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    // If the maxVersion key is present, optLong reads its value. If it is absent,
                    // maxVersion stays null, which the data class treats as unset.
                    Revocation(
                        kind = o.getString("kind"),
                        ref = o.getString("ref"),
                        reason = o.optString("reason", ""),
                        maxVersion = if (o.has("maxVersion")) o.optLong("maxVersion") else null
                    )
                }
            } ?: emptyList()

            return ProvisioningBundle(
                version = version,
                createdAt = createdAt,
                sourceLabel = sourceLabel,
                categories = categories,
                profiles = profiles,
                loadouts = loadouts,
                servers = servers,
                waypoints = waypoints,
                basePins = basePins,
                license = license,
                revocations = revocations
            )
        }

        /**
         * Malformed text makes the JSONObject constructor throw JSONException before any field is
         * read.
         */
        fun parse(text: String): ProvisioningBundle = fromJson(JSONObject(text))
    }

    /**
     * Every section is written as an array, even when it is empty. Nullable fields such as
     * colorToken, aor, profileId, primaryCategoryName and aorTag are passed to org.json put. A
     * null value there leaves the key out, and fromJson reads an absent key back as null. An empty
     * string is written, but optStringOrNull also reads it back as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("version", version)
        put("createdAt", createdAt)
        put("sourceLabel", sourceLabel)
        put("categories", JSONArray(categories.map { c ->
            JSONObject()
                .put("module", c.module)
                .put("name", c.name)
                .put("colorToken", c.colorToken)
                .put("sortOrder", c.sortOrder)
        }))
        put("profiles", JSONArray(profiles.map { p ->
            JSONObject()
                .put("id", p.id)
                .put("name", p.name)
                .put("aor", p.aor)
                .put("locationContext", p.locationContext)
        }))
        put("loadouts", JSONArray(loadouts.map { lo ->
            JSONObject()
                .put("id", lo.id)
                .put("name", lo.name)
                .put("profileId", lo.profileId)
                .put("apps", JSONArray(lo.apps.map { a ->
                    JSONObject()
                        .put("packageName", a.packageName)
                        .put("customLabel", a.customLabel)
                        .put("primaryCategoryName", a.primaryCategoryName)
                        .put("sortOrder", a.sortOrder)
                }))
        }))
        put("servers", JSONArray(servers.map { s ->
            JSONObject()
                .put("id", s.id)
                .put("name", s.name)
                .put("host", s.host)
                .put("port", s.port)
                .put("username", s.username)
                .put("authType", s.authType)
                .put("transport", s.transport)
                .put("remotePath", s.remotePath)
                .put("isDefault", s.isDefault)
        }))
        put("waypoints", JSONArray(waypoints.map { w ->
            JSONObject()
                .put("id", w.id)
                .put("title", w.title)
                .put("lat", w.lat)
                .put("lng", w.lng)
                .put("mgrs", w.mgrs)
                .put("notes", w.notes)
                .put("aorTag", w.aorTag)
        }))
        put("basePins", JSONArray(basePins.map { b ->
            JSONObject()
                .put("kind", b.kind)
                .put("ref", b.ref)
                .put("label", b.label)
        }))
        put("license", license)
        // maxVersion is added only when it is set, which matches the has check that fromJson uses
        // when reading.
        put("revocations", JSONArray(revocations.map { r ->
            JSONObject()
                .put("kind", r.kind)
                .put("ref", r.ref)
                .put("reason", r.reason)
                .apply { if (r.maxVersion != null) put("maxVersion", r.maxVersion) }
        }))
    }

    /**
     * colorToken is null when the source had it absent, JSON null or empty.
     */
    data class Category(
        val module: String,
        val name: String,
        val colorToken: String?,
        val sortOrder: Int
    )

    data class Profile(
        val id: String,
        val name: String,
        val aor: String?,
        val locationContext: String
    )

    /**
     * profileId is nullable and is not checked against the ids in profiles.
     */
    data class Loadout(
        val id: String,
        val name: String,
        val profileId: String?,
        val apps: List<App> = emptyList()
    ) {
        /**
         * primaryCategoryName is nullable. A missing customLabel reads as an empty string, and a
         * missing sortOrder reads as 0.
         */
        data class App(
            val packageName: String,
            val customLabel: String,
            val primaryCategoryName: String?,
            val sortOrder: Int
        )
    }

    /**
     * authType and transport are kept as plain strings, so no set of allowed values is enforced
     * when parsing.
     */
    data class Server(
        val id: String,
        val name: String,
        val host: String,
        val port: Int,
        val username: String,
        val authType: String,
        val transport: String,
        val remotePath: String,
        val isDefault: Boolean
    )

    data class Waypoint(
        val id: String,
        val title: String,
        val lat: Double,
        val lng: Double,
        val mgrs: String,
        val notes: String,
        val aorTag: String?
    )

    /**
     * Only label has a default, matching the optional "label" key read in fromJson.
     */
    data class BasePin(
        val kind: String,
        val ref: String,
        val label: String = ""
    )

    // Revocation entry; maxVersion is optional.
    data class Revocation(
        val kind: String,
        val ref: String,
        val reason: String,
        val maxVersion: Long? = null
    )
}
