// Stands in for Bastion's library server (not in the tree): the endpoints LibrarySyncClient calls
// under /api/v1/library — ping (the tier), list (the manifest of the files under [root]) and file —
// with Basic auth, on 127.0.0.1.
package com.quamevio.bastion.standin

import com.quamevio.bastion.standin.StandInHttp.send
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class LibraryServerStandIn(
    val root: File,
    val user: String = "reader",
    val token: String = "code-1",
    /** The tier this credential has; null reports none. */
    @Volatile var tier: String? = "Standard",
) : AutoCloseable {
    private val server = LocalTls.server().apply {
        createContext(API) { x ->
            runCatching {
                if (!StandInHttp.authorized(x, user, token)) return@runCatching send(x, 401, "")
                val file = StandInHttp.under(root, StandInHttp.query(x)["path"])
                when (x.requestURI.path.removePrefix(API).trim('/')) {
                    "ping" -> send(x, 200, JSONObject().put("tier", tier ?: JSONObject.NULL).toString())
                    "list" -> send(x, 200, JSONObject().put("tier", tier ?: JSONObject.NULL).put("entries", manifest()).toString())
                    "file" -> if (file?.isFile == true) StandInHttp.sendFile(x, file) else send(x, 404, "")
                    else -> send(x, 404, "")
                }
            }.onFailure { x.close() }
        }
        start()
    }

    val port: Int get() = server.address.port

    private fun manifest() = JSONArray().apply {
        root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { f ->
            val md5 = MessageDigest.getInstance("MD5").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
            put(JSONObject().put("path", f.relativeTo(root).invariantSeparatorsPath).put("size", f.length())
                .put("md5", md5).put("tier", tier ?: JSONObject.NULL))
        }
    }

    override fun close() = server.stop(0)

    companion object {
        const val API = "/api/v1/library"
    }
}
