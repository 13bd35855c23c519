package com.quamevio.bastion.sync

import java.net.URLEncoder
import org.json.JSONArray

/**
 * The build check for [names] under an explicit [mapsDir] root. [names] should
 * be bare map names (not paths).
 */
internal fun mapStatus(client: HttpsSyncClient, names: List<String>, mapsDir: String): Result<List<MapBuildStatus>> =
    runCatching {
        // Every name gets a leading "&", so ["a b", "c"] gives "&name=a+b&name=c", and an empty
        // list gives "".
        val q = names.joinToString("") { "&name=" + URLEncoder.encode(it, "UTF-8") }
        val conn = client.request("GET", "map-status", mapsDir, q)
        val body = try {
            client.bodyText(conn)
        } finally {
            conn.disconnect()
        }
        // One status per array element, in server order; a non-array body throws and fails the
        // Result.
        JSONArray(body).let { arr ->
            (0 until arr.length()).map { i ->
                client.parseBuildStatus(arr.getJSONObject(i), "")
            }
        }
    }
