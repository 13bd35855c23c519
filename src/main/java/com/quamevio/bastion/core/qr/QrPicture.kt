/*
 * Turns a picture picked by content URI into the text of a QR code in it, or a reason there is
 * none. The suspending read decodes the file on the IO dispatcher into a software bitmap, sampled
 * down by sampleSize, then copies its pixels into an ARGB array and frees the bitmap. The
 * array-based read tries the luminance and then its inverse, each through two binarizers with
 * QR-only, try-harder hints. It returns the first text found, and each failed attempt's
 * ReaderException moves on to the next.
 */
package com.quamevio.bastion.core.qr

import android.content.Context
import android.graphics.ImageDecoder
import android.net.Uri
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads QR codes out of pictures. ZXing is used directly: this is an image to decode, not a
 * scanner to run.
 */
object QrPicture {
  /**
   * The larger edge a picture is decoded at. Bigger pictures are sampled down by powers of two
   * until they fit; halving the edge once quarters the work.
   */
  const val MAX_EDGE = 3_000

  sealed interface Outcome {
    data class Found(val text: String) : Outcome

    /** The picture holds no readable QR code. */
    data object NoCode : Outcome

    /** The file could not be decoded as a picture. */
    data object Unreadable : Outcome
  }

  suspend fun read(
    context: Context,
    uri: Uri,
  ): Outcome =
    withContext(Dispatchers.IO) {
      val bitmap =
        try {
          ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) {
    // The software allocator is needed because the pixels are read back with getPixels, which
    // hardware bitmaps do not allow.
    decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.setTargetSampleSize(sampleSize(info.size.width, info.size.height))
          }
        } catch (_: Exception) {
          return@withContext Outcome.Unreadable
        } catch (_: OutOfMemoryError) {
          // The decoder sizes itself from the headers; a picture it still cannot fit gives up
          // here rather than taking the screen with it.
          return@withContext Outcome.Unreadable
        }

      val width = bitmap.width
      val height = bitmap.height
      // One int per pixel: a 3000 by 2000 bitmap takes six million ints, about 24 MB beside the
      // bitmap until it is recycled.
      val argb = IntArray(width * height)
      bitmap.getPixels(argb, 0, width, 0, 0, width, height)
      bitmap.recycle()

      // A picture that decodes but yields no text is NoCode, never Unreadable.
      read(width, height, argb)?.let(Outcome::Found) ?: Outcome.NoCode
    }

  /**
   * The smallest power of two that brings the larger edge under [MAX_EDGE]; never below 1, a
   * picture that is already small is read as it is.
   */
  fun sampleSize(
    width: Int,
    height: Int,
  ): Int {
    var sample = 1
    var largest = maxOf(width, height)
    // Integer division: a 12000 by 8000 picture gives 12000, then 6000, then 3000, which is not
    // over MAX_EDGE, so the result is 4. An edge of 3000 or less, zero included, stays at 1.
    while (largest / sample > MAX_EDGE) {
      sample *= 2
    }
    return sample
  }

  /**
   * The code, if there is one, in the picture. Tried over the picture and, failing that, over
   * its negative: some codes read one way and not the other.
   */
  fun read(
    width: Int,
    height: Int,
    argb: IntArray,
  ): String? {
    val source = RGBLuminanceSource(width, height, argb)
    // The inverse is only tried after both binarizers fail on the direct source, so one picture
    // costs at most four decode attempts.
    return readFrom(source) ?: readFrom(source.invert())
  }

  private fun readFrom(source: LuminanceSource): String? {
    // Both binarizers: a screenshot of a screen and a photograph of a sticker are not the same
    // thing, and one of them may survive what the other loses.
    val binarizers = listOf(HybridBinarizer(source), GlobalHistogramBinarizer(source))
    for (bitmap in binarizers.map(::BinaryBitmap)) {
      try {
        // QRCodeReader, not MultiFormatReader: this reads codes, it does not need to know other
        // formats exist.
        return QRCodeReader().decode(bitmap, HINTS).text
      } catch (_: ReaderException) {
        // Not here; try the next way of seeing it.
      }
    }
    // Reached only when every binarizer threw.
    return null
  }

  /** Decode harder, and look for QR codes only. */
  private val HINTS: Map<com.google.zxing.DecodeHintType, Any> =
    mapOf(
      com.google.zxing.DecodeHintType.TRY_HARDER to true,
      com.google.zxing.DecodeHintType.POSSIBLE_FORMATS to
        listOf(com.google.zxing.BarcodeFormat.QR_CODE),
    )
}
