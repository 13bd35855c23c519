// Stands in for Bastion's HTTPS sync server (not in the tree): the endpoints HttpsSyncClient calls
// under /api/v1/sync — ping, storage, max-upload, list, file GET/PUT/DELETE, dir DELETE, copy,
// chunked upload (start, status, chunk PUT, complete, abort) and mapcheck — with Basic auth, storing
// real files under [root], on 127.0.0.1.
package com.quamevio.bastion.standin

import com.quamevio.bastion.standin.StandInHttp.query
import com.quamevio.bastion.standin.StandInHttp.send
import com.quamevio.bastion.standin.StandInHttp.under
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves a sync API over local HTTPS and stores its files under root. Each request must pass Basic
 * auth first; then, while refusal is set, every endpoint but ping is answered 403. The path, from
 * and to query values resolve under root, and a value that climbs out of it resolves to null. A
 * chunked upload runs in order. The upload endpoint registers an Upload with an empty part file in
 * partsDir. Each chunk PUT must name the current offset (else 409) and appends its bytes. Complete
 * needs offset equal to length and a matching MD5 before it copies the part to its target. Other
 * fields steer tests: quota adds free space and answers 507 on overflow, building answers file
 * GETs 503 with Retry-After, and cutNextChunk reads 1024 bytes of one chunk then drops the
 * connection.
 */
class SyncServerStandIn(
    val root: File,
    val user: String = "field",
    val password: String = "secret",
    /** The chunk size `/max-upload` names; null names none. */
    var chunkSize: Long? = 64L * 1024,
    var caps: Set<String> = setOf("copy", "chunked-upload", "storage"),
    var quota: Long? = null,
) : AutoCloseable {
    /** The ping's `hosting` block, when set. */
    @Volatile var hosting: JSONObject? = null

    /** "hosting_ended" or "hosting_removed": every request but the ping is refused with it. */
    @Volatile var refusal: String? = null

    /** Grants, lane and callsign the ping hands out, when set. */
    @Volatile var identity: JSONObject? = null

    /** Drops the connection in the middle of the next chunk PUT, once. */
    @Volatile var cutNextChunk = false

    /** Maps still being built: path → status body (answered 503 on download). */
    val building = ConcurrentHashMap<String, JSONObject>()

    /** Chunk PUTs that reached the server, the cut one included. */
    @Volatile var chunkPuts = 0

    private class Upload(val target: String, val length: Long, val md5: String, val part: File) {
        var offset = 0L
        val expires get() = System.currentTimeMillis() + 3_600_000L
    }

    private val uploads = ConcurrentHashMap<String, Upload>()
    private val partsDir = File.createTempFile("standin-parts", "").also { it.delete(); it.mkdirs() }
    private val server = LocalTls.server().apply {
        createContext(API) { x -> runCatching { handle(x) }.onFailure { x.close() } }
        start()
    }

    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    private fun handle(x: HttpExchange) {
        val endpoint = x.requestURI.path.removePrefix(API).trim('/')
        if (!StandInHttp.authorized(x, user, password)) return send(x, 401, """{"error":"unauthorized"}""")
        refusal?.let { if (endpoint != "ping") return send(x, 403, JSONObject().put("error", it).toString()) }
        val q = query(x)
        val file = under(root, q["path"])
        when {
            endpoint == "ping" -> send(x, 200, JSONObject(identity?.toString() ?: "{}")
                .put("caps", JSONArray(caps.toList())).apply { hosting?.let { put("hosting", it) } }.toString())
            endpoint == "storage" -> send(x, 200, storage().toString())
            endpoint == "max-upload" -> send(x, 200, JSONObject().put("chunkSize", chunkSize ?: 0).toString())
            endpoint == "list" -> list(x, file)
            endpoint == "file" -> file(x, file, q["path"].orEmpty())
            endpoint == "dir" && x.requestMethod == "DELETE" -> when {
                file == null || !file.isDirectory -> send(x, 404, "")
                file.list()?.isNotEmpty() == true -> send(x, 409, """{"error":"not empty"}""")
                else -> { file.delete(); send(x, 200, "{}") }
            }
            endpoint == "copy" -> {
                val from = under(root, q["from"]); val to = under(root, q["to"])
                if (from == null || to == null || !from.isFile) return send(x, 404, "")
                to.parentFile.mkdirs(); from.copyTo(to, overwrite = true); send(x, 200, "{}")
            }
            endpoint == "mapcheck" -> {
                val name = q["path"].orEmpty().substringAfterLast('/')
                val status = building[q["path"]] ?: if (file?.isFile == true) JSONObject().put("state", "ready") else null
                if (status == null) send(x, 404, "") else send(x, 200, JSONObject(status.toString()).put("name", name).toString())
            }
            endpoint == "upload" -> start(x, q["path"].orEmpty())
            endpoint.startsWith("upload/") -> upload(x, endpoint.removePrefix("upload/"), q)
            else -> send(x, 404, "")
        }
    }

    private fun storage(): JSONObject {
        val used = root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        return JSONObject().put("used", used).apply { quota?.let { put("quota", it); put("free", (it - used).coerceAtLeast(0)) } }
    }

    private fun list(x: HttpExchange, dir: File?) {
        if (dir == null || !dir.isDirectory) return send(x, 404, """{"error":"No such file"}""")
        val arr = JSONArray()
        dir.listFiles().orEmpty().sortedBy { it.name }.forEach {
            arr.put(JSONObject().put("name", it.name).put("size", if (it.isFile) it.length() else 0)
                .put("mtime", it.lastModified()).put("dir", it.isDirectory))
        }
        send(x, 200, arr.toString())
    }

    private fun file(x: HttpExchange, file: File?, path: String) {
        if (file == null) return send(x, 404, "")
        when (x.requestMethod) {
            "GET" -> {
                building[path]?.let { return send(x, 503, it.toString(), mapOf("Retry-After" to "60")) }
                if (!file.isFile) send(x, 404, """{"error":"No such file"}""") else StandInHttp.sendFile(x, file)
            }
            "PUT" -> {
                quota?.let { q -> if (storage().getLong("used") + (x.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: 0) > q) return send(x, 507, "") }
                file.parentFile.mkdirs()
                x.requestBody.use { input -> file.outputStream().use { input.copyTo(it) } }
                send(x, 200, "{}")
            }
            "DELETE" -> if (file.isFile && file.delete()) send(x, 200, "{}") else send(x, 404, "")
            else -> send(x, 405, "")
        }
    }

    private fun start(x: HttpExchange, target: String) {
        val length = x.requestHeaders.getFirst("Upload-Length")?.toLongOrNull() ?: return send(x, 400, "")
        val md5 = x.requestHeaders.getFirst("Upload-MD5").orEmpty()
        quota?.let { if (storage().getLong("used") + length > it) return send(x, 507, "") }
        val id = UUID.randomUUID().toString()
        val up = Upload(target, length, md5, File(partsDir, id)).also { it.part.writeBytes(ByteArray(0)) }
        uploads[id] = up
        send(x, 201, JSONObject().put("id", id).put("chunkSize", chunkSize ?: 0).put("offset", 0).put("expires", up.expires).toString())
    }

    private fun upload(x: HttpExchange, rest: String, q: Map<String, String>) {
        val id = rest.substringBefore('/')
        val up = uploads[id] ?: return send(x, 404, "")
        when {
            rest.endsWith("/complete") -> {
                if (up.offset != up.length) return send(x, 409, JSONObject().put("offset", up.offset).toString())
                val got = MessageDigest.getInstance("MD5").digest(up.part.readBytes()).joinToString("") { "%02x".format(it) }
                uploads.remove(id)
                if (!got.equals(up.md5, ignoreCase = true)) { up.part.delete(); return send(x, 422, """{"error":"md5 mismatch"}""") }
                val dest = under(root, up.target) ?: return send(x, 422, "")
                dest.parentFile.mkdirs(); up.part.copyTo(dest, overwrite = true); up.part.delete()
                send(x, 200, "{}")
            }
            x.requestMethod == "GET" -> send(x, 200, JSONObject().put("offset", up.offset).put("length", up.length).put("expires", up.expires).toString())
            x.requestMethod == "DELETE" -> { uploads.remove(id); up.part.delete(); send(x, 204, "") }
            x.requestMethod == "PUT" -> {
                chunkPuts++
                val offset = q["offset"]?.toLongOrNull()
                if (offset != up.offset) return send(x, 409, JSONObject().put("offset", up.offset).toString())
                val bytes = x.requestBody.use { input ->
                    if (cutNextChunk) { cutNextChunk = false; input.readNBytes(1024); throw IOException("cut") }
                    input.readBytes()
                }
                up.part.appendBytes(bytes)
                up.offset += bytes.size
                send(x, 200, JSONObject().put("offset", up.offset).put("expires", up.expires).toString())
            }
            else -> send(x, 405, "")
        }
    }

    companion object {
        const val API = "/api/v1/sync"
    }
}
