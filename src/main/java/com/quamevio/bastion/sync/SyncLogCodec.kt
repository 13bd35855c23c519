/*
 * Converts a sync history entry's label, skipped count and item list to and from a compact JSON
 * string with one-letter item keys. Decode lays those three fields back onto a base entry and
 * leaves its other fields as they were.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncLogItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless. The JSON keys and enum names used here are the stored format, so renaming a key or an
 * Action constant makes older blobs lose those fields or items.
 */
object SyncLogCodec {

    /** Serializes the per-item detail of an entry, or null when there's nothing to store. */
    fun encode(e: SyncHistoryEntry): String? {
        // An entry with no label, no items and zero skipped is not stored at all.
        if (e.label == null && e.items.isEmpty() && e.skipped == 0) return null
        val items = JSONArray()
        e.items.forEach { item ->
            val obj = JSONObject()
                .put("a", item.action.name) // stored by enum name
                .put("k", item.kind)
                .put("t", item.title)
            // The w key is written only for a non-null location, so decode's has("w") can tell a
            // missing location from an empty one.
            item.where?.let { obj.put("w", it) }
            items.put(obj)
        }
        val blob = JSONObject()
        // A null label is omitted for the same reason, and decode maps a missing key back to null.
        e.label?.let { blob.put("label", it) }
        return blob.put("skipped", e.skipped).put("items", items).toString()
    }

    /** Rehydrates an entry's label, skipped count and items. Falls back to [base] on any failure. */
    fun decode(base: SyncHistoryEntry, json: String): SyncHistoryEntry = runCatching {
        val blob = JSONObject(json)
        val arr = blob.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<SyncLogItem>(arr.length())
        for (i in 0 until arr.length()) {
            // Elements that are not objects are dropped. An unknown action name makes valueOf
            // throw, which drops only that item rather than the whole decode.
            val o = arr.optJSONObject(i) ?: continue
            val action = runCatching { SyncLogItem.Action.valueOf(o.optString("a")) }
                .getOrNull() ?: continue
            items.add(
                SyncLogItem(
                    action = action,
                    kind = o.optString("k"),
                    title = o.optString("t"),
                    where = if (o.has("w")) o.optString("w") else null,
                )
            )
        }
        // A missing skipped reads as 0 through optInt. Any exception escaping this block returns
        // base unchanged.
        base.copy(
            label = if (blob.has("label")) blob.optString("label") else null,
            items = items,
            skipped = blob.optInt("skipped"),
        )
    }.getOrElse { base }
}
