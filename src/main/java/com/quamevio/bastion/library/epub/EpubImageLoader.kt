/*
 * Decodes book images into bitmaps that are downscaled by a power of two. load sends names that
 * MobiImages recognizes to its byte reader, and reads all others as entries of the file opened as
 * a zip archive. Both paths decode the bounds first, choose a sample size, then decode again. An
 * exception or an unreadable size yields null.
 */
package com.quamevio.bastion.library.epub

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.quamevio.bastion.library.mobi.MobiImages
import java.io.File
import java.util.zip.ZipFile

class EpubImageLoader(
    private val filePath: String,
    private val maxDimension: Int = 1600,
) {
    fun load(entryName: String): Bitmap? {
        if (MobiImages.recordOf(entryName) != null) return loadMobi(entryName)
        val file = File(filePath)
        if (!file.exists()) return null
        return try {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry(entryName) ?: return null
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // The bounds-only pass consumes the stream without producing a bitmap, so the
                // entry is opened again for the real decode.
                zip.getInputStream(entry).use { BitmapFactory.decodeStream(it, null, bounds) }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
                val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds) }
                zip.getInputStream(entry).use { BitmapFactory.decodeStream(it, null, opts) }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun loadMobi(entryName: String): Bitmap? = try {
        val data = MobiImages.read(filePath, entryName)
        if (data == null) null
        else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null
            else BitmapFactory.decodeByteArray(
                data,
                0,
                data.size,
                BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds) }
            )
        }
    } catch (e: Exception) {
        null
    }

    // Doubles the sample size while halving again would still leave a side at or above maxDimension.
    private fun sampleSize(bounds: BitmapFactory.Options): Int {
        var size = 1
        // With maxDimension 1600 and a 4000x3000 image: 4000/2 is 2000, which is at least 1600, so
        // size becomes 2. Then 4000/4 is 1000 and 3000/4 is 750, which stops the loop with a
        // 2000x1500 result.
        while (bounds.outWidth / (size * 2) >= maxDimension || bounds.outHeight / (size * 2) >= maxDimension) {
            size *= 2
        }
        return size
    }
}
