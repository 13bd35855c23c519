package com.quamevio.bastion.maps

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lightweight GeoTIFF header reader — parses just the TIFF directory tags
 * needed to pin a raster overlay onto the map.
 *
 * This does NOT decode pixel data; it only reads the image dimensions and the
 * GeoTIFF georeferencing tags: tag 33550 (ModelPixelScaleTag, DOUBLE[]
 * scale_x/y/z) and tag 33922 (ModelTiepointTag, DOUBLE[] i, j, k, x, y, z).
 */
object GeoTiffReader {

    // Baseline TIFF tags we care about for an image bounds calculation.
    private const val TAG_IMAGE_WIDTH = 256
    private const val TAG_IMAGE_LENGTH = 257

    // GeoTIFF extension tags.
    private const val TAG_MODEL_PIXEL_SCALE = 33550
    private const val TAG_MODEL_TIEPOINT = 33922

    data class GeoTiffInfo(
        val width: Int,
        val height: Int,
        /** JSON array "[minLng,minLat,maxLng,maxLat]", or null when the file isn't georeferenced. */
        val boundsJson: String?,
    )

    /**
     * Parses [file]'s TIFF header and returns its image dimensions plus
     * derived bounds JSON, or null when the file can't be read or isn't a
     * TIFF with valid dimensions (bad byte-order marker, wrong magic number, etc).
     */
    fun read(file: File): GeoTiffInfo? = try {
        /**
         * A missing or unreadable file, or any failure while parsing, gives null rather than an
         * exception.
         */
        read(file.readBytes())
    } catch (_: Exception) {
        null
    }

    fun read(bytes: ByteArray): GeoTiffInfo? {
        // 8 bytes is the fixed TIFF header: byte order (2), magic (2), first directory offset (4).
        if (bytes.size < 8) return null
        val order = when {
            // "II" — little-endian ("Intel").
            bytes[0] == 0x49.toByte() && bytes[1] == 0x49.toByte() -> ByteOrder.LITTLE_ENDIAN
            // "MM" — big-endian ("Motorola").
            bytes[0] == 0x4D.toByte() && bytes[1] == 0x4D.toByte() -> ByteOrder.BIG_ENDIAN
            else -> return null
        }
        val bb = ByteBuffer.wrap(bytes).order(order)
        // Read in the byte order just chosen, so the 42 matches in either "II" or "MM" files.
        if (bb.getShort(2).toInt() != 42) return null // TIFF magic number.
        val ifdOffset = bb.getInt(4)
        // The offset must leave room for the 2-byte entry count read next.
        if (ifdOffset <= 0 || ifdOffset + 2 > bytes.size) return null

        // The entry count is unsigned 16-bit, so it is masked to 0..65535.
        val entryCount = bb.getShort(ifdOffset).toInt() and 0xFFFF
        var width = 0
        var height = 0
        var pixelScale: DoubleArray? = null
        var tiepoint: DoubleArray? = null

        for (i in 0 until entryCount) {
            // Each directory entry is 12 bytes: tag (2), type (2), count (4), value or offset (4).
            val entryOffset = ifdOffset + 2 + (i * 12)
            // A truncated directory stops the scan but keeps the tags read so far.
            if (entryOffset + 12 > bytes.size) break
            val tag = bb.getShort(entryOffset).toInt() and 0xFFFF
            val type = bb.getShort(entryOffset + 2).toInt() and 0xFFFF
            val count = bb.getInt(entryOffset + 4)
            val valueOffset = entryOffset + 8
            when (tag) {
                // An unsupported field type reads as 0, which fails the size check below.
                TAG_IMAGE_WIDTH -> width = readIntValue(bb, type, valueOffset)
                TAG_IMAGE_LENGTH -> height = readIntValue(bb, type, valueOffset)
                TAG_MODEL_PIXEL_SCALE -> pixelScale = readDoubles(bb, valueOffset, count, bytes.size)
                TAG_MODEL_TIEPOINT -> tiepoint = readDoubles(bb, valueOffset, count, bytes.size)
            }
        }

        if (width <= 0 || height <= 0) return null
        return GeoTiffInfo(width, height, computeBoundsJson(width, height, pixelScale, tiepoint))
    }

    private fun readIntValue(bb: ByteBuffer, type: Int, valueOffset: Int): Int = when (type) {
        // A SHORT value sits in the first two bytes of the 4-byte value field.
        3 -> bb.getShort(valueOffset).toInt() and 0xFFFF // SHORT
        4 -> bb.getInt(valueOffset) // LONG
        else -> 0
    }

    /**
     * Reads [count] IEEE doubles for an IFD entry: DOUBLE[] values never fit
     * in the entry's 4-byte value field, so the bytes at [valueOffset] hold
     * an offset to where the doubles actually live.
     */
    private fun readDoubles(bb: ByteBuffer, valueOffset: Int, count: Int, fileSize: Int): DoubleArray? {
        val dataOffset = bb.getInt(valueOffset)
        // If the offset is not positive or the array runs past the end of the file, the tag is
        // treated as missing and no bounds are produced.
        if (dataOffset <= 0 || dataOffset + (count * 8) > fileSize) return null
        return DoubleArray(count) { i -> bb.getDouble(dataOffset + (i * 8)) }
    }

    /**
     * Computes the raster's geographic bounds from its GeoTIFF georeferencing
     * tags as a JSON array "[minLng,minLat,maxLng,maxLat]", or null when
     * either tag is missing or too short.
     *
     * Uses the ModelTiepoint ("model point corresponding to raster (0,0)") and
     * ModelPixelScale ("size of a pixel in model units") tags only — a single
     * tiepoint + top-left raster origin, which covers the "north-up,
     * unrotated" raster case.
     */
    fun computeBoundsJson(
        width: Int,
        height: Int,
        pixelScale: DoubleArray?,
        tiepoint: DoubleArray?,
    ): String? {
        if (pixelScale == null || pixelScale.size < 2 || tiepoint == null || tiepoint.size < 6) return null
        val scaleX = pixelScale[0]
        val scaleY = pixelScale[1]
        // Tiepoint layout: [i, j, k,  x, y, z] — (i, j) is the raster point
        // anchoring the model point (x, y, z); k is ignored (2D overlay).
        val modelX = tiepoint[3] - (tiepoint[0] * scaleX)
        // Y is added because raster rows run downward while latitude runs up. Example: tiepoint
        // [0,0,0,10,50,0], scale [0.5,0.25], 4x8 pixels gives "[10.0,48.0,12.0,50.0]".
        val modelY = tiepoint[4] + (tiepoint[1] * scaleY)

        val minLng = modelX
        val maxLat = modelY
        val maxLng = modelX + (width * scaleX)
        val minLat = modelY - (height * scaleY)

        return "[$minLng,$minLat,$maxLng,$maxLat]"
    }
}
