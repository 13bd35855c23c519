package com.quamevio.bastion.library

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Page bitmaps cached by key, sized by their byte count, up to 96 MiB in total.
 */
class DocumentReaderViewModelPageCache : LruCache<Long, Bitmap>(96 * 1024 * 1024) {
    /**
     * Sizing by byte count makes the limit apply to bitmap memory rather than entry count.
     */
    override fun sizeOf(key: Long, value: Bitmap): Int = value.byteCount
}
