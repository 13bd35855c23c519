/*
 * Holds the resume point of one file transfer and converts it to and from a flat JSON object whose
 * keys match the property names, so toJson output reads back through fromJson.
 */
package com.quamevio.bastion.sync

import org.json.JSONObject

/** Resume record for one file. */
data class ResumeState(
    val key: String,
    val id: String,
    val target: String,
    val size: Long,
    val md5: String,
    val offset: Long,
    val chunkSize: Long,
    val expires: Long,
    val current: Long = 0L,
) {
    fun toJson(): JSONObject =
        JSONObject().put("key", key).put("id", id).put("target", target)
            .put("size", size).put("md5", md5)
            .put("offset", offset).put("chunkSize", chunkSize)
            .put("expires", expires).put("current", current)

    companion object {
        // Any missing or mistyped required key yields null instead of throwing. The current field
        // may be absent and is clamped to zero or more.
        fun fromJson(o: JSONObject): ResumeState? = runCatching {
            ResumeState(
                key = o.getString("key"),
                id = o.getString("id"),
                target = o.getString("target"),
                size = o.getLong("size"),
                md5 = o.getString("md5"),
                offset = o.getLong("offset"),
                chunkSize = o.getLong("chunkSize"),
                expires = o.getLong("expires"),
                current = o.optLong("current", 0L).coerceAtLeast(0L),
            )
        }.getOrNull()
    }
}
