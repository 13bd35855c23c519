package com.quamevio.bastion.sync

import org.json.JSONObject

/**
 * Server storage advertisement from the bastion ping: bytes in use, plus
 * the quota when one is set (null, not 0, when the server has none).
 */
data class ServerStorage(
    val used: Long,
    val quota: Long?,
    /** Remaining headroom as the server reports it, otherwise quota
     *  minus used; null when there is no quota. */
    val free: Long?,
) {
    companion object {
        /** Null when the ping carries no usable storage object. */
        fun parse(ping: JSONObject): ServerStorage? {
            val s = ping.optJSONObject("storage") ?: return null
            if (!s.has("used")) return null
            // A negative or unreadable "used" discards the whole reading.
            val used = s.optLong("used", -1).takeIf { it >= 0 } ?: return null
            // An explicit null or a negative quota both mean no quota.
            val quota = if (s.isNull("quota")) null
            else s.optLong("quota", -1).takeIf { it >= 0 }
            return ServerStorage(
                used = used,
                quota = quota,
                free = quota?.let {
                    (if (s.has("free") && !s.isNull("free")) s.optLong("free", 0) else it - used)
                        .coerceAtLeast(0)
                },
            )
        }
    }
}

/** Reads a `/storage` answer, which carries the ping's storage object on its own. */
fun JSONObject.toServerStorage(): ServerStorage? = ServerStorage.parse(JSONObject().put("storage", this))
