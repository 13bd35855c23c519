package com.quamevio.bastion.library

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

/** Renders the page at the settled zoom width and stores the bitmap
 *  when rendering returns one. */
internal class PdfReaderPageRenderer(
    private val baseWidthPx: Int,
    private val effSettled: Float,
    private val viewModel: DocumentReaderViewModel,
    private val pageIndex: Int,
    private val bitmap: MutableState<Bitmap?>,
) {
    suspend operator fun invoke() {
        // With no positive base width, nothing is rendered.
        if (baseWidthPx > 0) {
            // For example, a base of 1080 px at 2.5 gives 2700 px.
            val width = (baseWidthPx * effSettled).roundToInt()
            // A null result keeps the previous bitmap.
            viewModel.renderPdfPage(pageIndex, width)?.let { bitmap.value = it }
        }
    }
}
