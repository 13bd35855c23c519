/*
 * Copies the tiles of an osmdroid SQLite tile cache into a new MBTiles database and returns how
 * many source rows were written, or 0 when nothing was converted. convert opens the source
 * read-only and checks that its tiles table has key, provider and tile columns. It then streams
 * every row, decodes the packed key into zoom, column and row, flips the row to TMS order and
 * inserts the blob inside one transaction on the destination. Along the way it collects the zoom
 * range, geographic bounds, provider name and image format. These are written as metadata rows
 * before the commit.
 */
package com.quamevio.bastion.maps

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh

object OsmdroidTileConverter {

    fun convert(src: File, dst: File): Int {
        // A leftover destination is removed first because the CREATE TABLE statements below would
        // fail on existing tables.
        if (dst.exists()) dst.delete()
        var source: SQLiteDatabase? = null
        var sink: SQLiteDatabase? = null
        try {
            source = try {
                SQLiteDatabase.openDatabase(src.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            } catch (e: Exception) {
                return 0
            }
            if (!hasOsmdroidSchema(source)) return 0

            sink = SQLiteDatabase.openOrCreateDatabase(dst, null)
            sink.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            sink.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // With this index, CONFLICT_REPLACE overwrites tiles that share a coordinate, while
            // count still grows once per source row.
            sink.execSQL("CREATE UNIQUE INDEX tile_index ON tiles(zoom_level, tile_column, tile_row)")
            sink.beginTransaction()

            var count = 0
            var minZ = Int.MAX_VALUE
            var maxZ = Int.MIN_VALUE
            var west = 180.0
            var south = 90.0
            var east = -180.0
            var north = -90.0
            // Used only when no row has a nonblank provider; otherwise the last nonblank provider
            // read wins.
            var provider: String = "ATAK imagery"
            var format: String? = null

            source.rawQuery("SELECT key, provider, tile FROM tiles", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val key = cursor.getLong(0)
                    val prov = cursor.getString(1)
                    if (!prov.isNullOrBlank()) provider = prov
                    val data = cursor.getBlob(2) ?: continue
                    // Rows whose key falls outside every zoom range decodeKey knows are skipped
                    // and not counted.
                    val decoded = decodeKey(key) ?: continue
                    val (z, x, yOsmdroid) = decoded
                    if (format == null) format = sniff(data)
                    // MBTiles stores rows in TMS order (origin at the bottom)
                    val yTms = (1 shl z) - 1 - yOsmdroid

                    // For example, at z=2 a yOsmdroid of 0 (top row) is stored as tile_row 3.
                    sink.insertWithOnConflict(
                        "tiles", null,
                        ContentValues().apply {
                            put("zoom_level", z)
                            put("tile_column", x)
                            put("tile_row", yTms)
                            put("tile_data", data)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                    count++
                    if (z < minZ) minZ = z
                    if (z > maxZ) maxZ = z
                    // Bounds use tile edges: x gives the west edge and x+1 the east edge, so z=1,
                    // x=0 spans -180 to 0 degrees.
                    west = min(west, tile2lon(x, z))
                    east = max(east, tile2lon(x + 1, z))
                    // osmdroid rows count from the top, so yOsmdroid gives the north edge and
                    // yOsmdroid+1 the south edge.
                    north = max(north, tile2lat(yOsmdroid, z))
                    south = min(south, tile2lat(yOsmdroid + 1, z))
                }
            }
            if (count == 0) {
                // Ending without setTransactionSuccessful rolls back the inserts, but the empty
                // tables stay in dst because it is not deleted on this path.
                sink.endTransaction()
                return 0
            }

            val metadata = linkedMapOf(
                "name" to provider,
                "type" to "baselayer",
                "version" to "1",
                "description" to "Imported from ATAK/osmdroid cache",
                "format" to (format ?: "jpg"),
                "minzoom" to minZ.toString(),
                "maxzoom" to maxZ.toString(),
                "bounds" to String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", west, south, east, north),
            )
            val row = ContentValues(2)
            metadata.forEach { (k, v) ->
                row.clear()
                row.put("name", k)
                row.put("value", v)
                sink.insert("metadata", null, row)
            }
            sink.setTransactionSuccessful()
            sink.endTransaction()
            return count
        } catch (e: Exception) {
            Log.w("OsmdroidConvert", "convert failed: ${e.message}")
            // Rolls back any open transaction before the partial destination file is deleted.
            sink?.let { if (it.inTransaction()) it.endTransaction() }
            dst.delete()
            return 0
        } finally {
            source?.close()
            sink?.close()
        }
    }

    private fun hasOsmdroidSchema(db: SQLiteDatabase): Boolean {
        return try {
            val hasTilesTable = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='tiles'", null
            ).use { it.moveToFirst() }
            if (!hasTilesTable) return false
            val columnNames = db.rawQuery("PRAGMA table_info(tiles)", null).use { cursor ->
                val names = LinkedHashSet<String>()
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(nameIndex))
                }
                names
            }
            columnNames.containsAll(listOf("key", "provider", "tile"))
        } catch (e: Exception) {
            false
        }
    }

    // osmdroid key layout: (z << 2z) + (x << z) + y
    private fun decodeKey(key: Long): Triple<Int, Int, Int>? {
        // Zoom z occupies keys z*4^z through z*4^z+4^z-1. For key 5, z=1 covers 4..7, rem=1,
        // x=1>>1=0 and y=1&1=1, giving (1,0,1).
        for (z in 0 until 31) {
            val first = z.toLong() shl (z * 2)
            val count = 1L shl (z * 2)
            if (key in first..(first + count - 1L)) {
                val rem = key - first
                val x = (rem shr z).toInt()
                val y = (rem and ((1L shl z) - 1L)).toInt()
                return Triple(z, x, y)
            }
        }
        return null
    }

    /**
     * Checks the first four bytes of the PNG signature; any other data is labelled jpg.
     */
    private fun sniff(b: ByteArray): String =
        if (b.size >= 4 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() &&
            b[2] == 0x4E.toByte() && b[3] == 0x47.toByte()
        ) "png" else "jpg"

    private fun tile2lon(x: Int, z: Int): Double = x / 2.0.pow(z) * 360.0 - 180.0

    /**
     * Inverse Web Mercator for a tile's top edge, so z=0, y=0 gives atan(sinh(PI)), about 85.0511
     * degrees.
     */
    private fun tile2lat(y: Int, z: Int): Double = Math.toDegrees(
        atan(sinh(PI - 2.0 * PI * y / 2.0.pow(z)))
    )
}
