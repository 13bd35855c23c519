package com.quamevio.bastion.library.pdfsearch

import android.graphics.pdf.PdfRendererPreV
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.annotation.RequiresApi

/**
 * On-device text lines and search through the platform `android.graphics.pdf` API (below API 35).
 *
 * Each call opens the page, reads or searches it, and closes it again.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class PreVSource(private val fd: ParcelFileDescriptor) : PdfTextSource {
    private val renderer = PdfRendererPreV(fd)
    override val pageCount: Int = renderer.pageCount

    /**
     * Only one page may be open at a time, so use closes each page before the next call opens
     * another.
     */
    override fun searchPage(page: Int, query: String): List<PdfSearchMatch> =
        renderer.openPage(page).use { p ->
            PdfTextSources.matchesOf(page, p.searchText(query).map { it.bounds }, p.width, p.height)
        }

    override fun pageHasText(page: Int): Boolean =
        renderer.openPage(page).use { p -> p.textContents.any { it.text.isNotBlank() } }

    /**
     * A page with no text content yields an empty string.
     */
    override fun pageText(page: Int): String =
        renderer.openPage(page).use { p -> p.textContents.joinToString("\n") { it.text } }

    override fun close() {
        try {
            renderer.close()
        } catch (e: Exception) {
        }
        // The descriptor is closed even when renderer.close() throws. Errors from both steps are
        // dropped, so close() never throws.
        try {
            fd.close()
        } catch (e: Exception) {
        }
    }
}
