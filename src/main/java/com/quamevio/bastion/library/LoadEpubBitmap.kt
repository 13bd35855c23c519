/*
 * Fills a produced bitmap state by loading one EPUB image entry on the IO dispatcher.
 */
package com.quamevio.bastion.library

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.quamevio.bastion.library.epub.EpubBlock
import com.quamevio.bastion.library.epub.EpubImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.loadEpubBitmap(
    imageLoader: EpubImageLoader,
    block: EpubBlock,
) {
    // Assigning value publishes the loaded bitmap; block must be an EpubBlock.Image, otherwise the
    // cast throws.
    value = withContext(Dispatchers.IO) {
        imageLoader.load((block as EpubBlock.Image).entryName)
    }
}
