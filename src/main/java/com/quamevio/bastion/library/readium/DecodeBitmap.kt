package com.quamevio.bastion.library.readium

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Decode an opened image's bytes to a Bitmap. */
internal fun decodeBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
