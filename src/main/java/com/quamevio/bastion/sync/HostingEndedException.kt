package com.quamevio.bastion.sync

import java.io.IOException
import org.json.JSONObject

/** A sync refused because the unit's hosting has ended. `removed` picks the
 * message: a removed unit's files are gone from the server. A message sent by
 * the server is used as it is. */
class HostingEndedException(
  val removed: Boolean,
  val readOnlyUntil: String?,
  val serverMessage: String?,
) : IOException(
  serverMessage
    ?: if (removed) "This unit's hosting has ended and its files were removed from the server"
    else "This unit's hosting has ended: devices can't sync" +
      (readOnlyUntil?.let { " (files on the website until $it)" } ?: "")
) {
  companion object {
    /** Maps a response body to the exception, or null when the body isn't
     * JSON or isn't a hosting answer. */
    fun fromBody(raw: String): HostingEndedException? {
      // A body that isn't JSON gives null instead of throwing, so callers can try this on any
      // error body.
      val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
      // Only these two codes map to the exception. Any other error, or a missing field, returns
      // null.
      val removed = when (o.optString("error")) {
        "hosting_removed" -> true
        "hosting_ended" -> false
        else -> return null
      }
      return HostingEndedException(
        removed = removed,
        readOnlyUntil = com.quamevio.bastion.sync.HostingNotice.date(o, "readOnlyUntil"),
        serverMessage = com.quamevio.bastion.sync.HostingNotice.plain(o.optString("message")),
      )
    }
  }
}
