// Shared plumbing of the local HTTPS stand-ins (Bastion's sync server and library server):
// Basic auth, query parsing, JSON and file answers.
package com.quamevio.bastion.standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.util.Base64

internal object StandInHttp {
    fun query(x: HttpExchange): Map<String, String> =
        x.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    fun authorized(x: HttpExchange, user: String, password: String): Boolean {
        val header = x.requestHeaders.getFirst("Authorization") ?: return false
        if (!header.startsWith("Basic ")) return false
        val pair = runCatching { String(Base64.getDecoder().decode(header.removePrefix("Basic ")), Charsets.UTF_8) }.getOrNull()
        return pair == "$user:$password"
    }

    fun send(x: HttpExchange, code: Int, body: String, headers: Map<String, String> = emptyMap()) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        x.responseHeaders.add("Content-Type", "application/json")
        headers.forEach { (k, v) -> x.responseHeaders.add(k, v) }
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.use { it.write(bytes) }
        x.close()
    }

    fun sendFile(x: HttpExchange, file: File) {
        x.sendResponseHeaders(200, file.length().takeIf { it > 0 } ?: -1)
        if (file.length() > 0) x.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
        x.close()
    }

    /** The file a client's `path` names under [root]; null when it climbs out of it. */
    fun under(root: File, path: String?): File? {
        val f = File(root, path.orEmpty().trimStart('/')).canonicalFile
        return f.takeIf { it.path.startsWith(root.canonicalPath) }
    }
}
