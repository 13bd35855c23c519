package com.quamevio.bastion.library.pdfsearch

import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.annotation.RequiresApi

/**
 * On-device text lines and search through the platform `android.graphics.pdf` API (API 35+).
 *
 * Each call opens the page, reads or searches it, and closes it again.
 */
@RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
internal class PlatformSource(private val fd: ParcelFileDescriptor) :
    PdfTextSource {
    private val renderer = PdfRenderer(fd)
    override val pageCount: Int = renderer.pageCount

    /**
     * PdfRenderer allows only one open page at a time, so each call closes its page through use
     * before returning.
     */
    override fun searchPage(page: Int, query: String): List<PdfSearchMatch> =
        renderer.openPage(page).use { p ->
            PdfTextSources.matchesOf(page, p.searchText(query).map { it.bounds }, p.width, p.height)
        }

    override fun pageHasText(page: Int): Boolean =
        renderer.openPage(page).use { p -> p.textContents.any { it.text.isNotBlank() } }

    override fun pageText(page: Int): String =
        renderer.openPage(page).use { p -> p.textContents.joinToString("\n") { it.text } }

    override fun close() {
        try {
            renderer.close()
        } catch (e: Exception) {
        }
        // This is a separate try so the descriptor is still closed when closing the renderer
        // throws. The renderer goes first because it was built on this descriptor.
        try {
            fd.close()
        } catch (e: Exception) {
        }
    }
}
