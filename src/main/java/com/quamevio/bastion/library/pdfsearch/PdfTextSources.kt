package com.quamevio.bastion.library.pdfsearch

import android.graphics.RectF
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.ext.SdkExtensions
import com.quamevio.bastion.pdfium.Pdfium
import com.quamevio.bastion.pdfium.PdfiumDocument
import java.io.File

/**
 * Opens the text engine for a file: bundled pdfium where the native
 * library is available, otherwise the platform engines where the device
 * supports them. Null when neither is available.
 */
object PdfTextSources {

    // Capability facts, fixed for the process lifetime: probed once.
    private val androidSearch by lazy {
        // Evaluated once. A missing extension level counts as 0.
        PdfSearchRules.isSupported(Build.VERSION.SDK_INT, sExtensionVersion())
    }

    val isSupported: Boolean by lazy { Pdfium.available || androidSearch }

    /** Pattern search needs pdfium: the feature follows the native
     * library, not the SDK. */
    val patterns: Boolean get() = Pdfium.available

    private fun sExtensionVersion(): Int? = if (Build.VERSION.SDK_INT >= 31) {
        // If the query throws, the result is null rather than an error.
        runCatching { SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) }.getOrNull()
    } else {
        null
    }

    fun open(file: File): PdfTextSource? {
        if (!isSupported) return null
        if (Pdfium.available) {
            // runCatching is inline, so this returns from open. If pdfium cannot open the file,
            // the platform engines are tried next.
            runCatching { return PdfiumSource(PdfiumDocument.open(file)) }
        }
        if (!androidSearch) return null
        // An unreadable file gives null instead of throwing.
        val pfd = try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: Exception) {
            return null
        }
        // From here the overload owns the descriptor.
        return open(pfd)
    }

    /** For callers that already hold a descriptor. Takes ownership of
     * [fd] and closes it on every path where no source is returned. */
    fun open(fd: ParcelFileDescriptor): PdfTextSource? {
        // A failure on close is ignored, since null is returned either way.
        if (!androidSearch) {
            try {
                fd.close()
            } catch (e: Exception) {
            }
            return null
        }
        return try {
            when {
                Build.VERSION.SDK_INT >= 35 -> PlatformSource(fd)
                // The extension level is read again here. A device that passes neither check
                // closes the descriptor.
                Build.VERSION.SDK_INT >= 31 &&
                    SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 13 -> PreVSource(fd)
                else -> { fd.close(); null }
            }
        } catch (t: Exception) {
            // A constructor that throws would otherwise leak the descriptor.
            try {
                fd.close()
            } catch (e: Exception) {
            }
            null
        }
    }

    /** Normalizes platform match geometry (page points, rects possibly
     * reversed) into the renderer's top-left 0..1 space. */
    internal fun matchesOf(
        page: Int,
        found: List<List<RectF>>,
        width: Int,
        height: Int,
    ): List<PdfSearchMatch> = found.mapNotNull { rects ->
        PdfSearchMatch(
            page,
            rects.mapNotNull {
                // Degenerate rectangles are dropped, and a match left with none is dropped too.
                PdfSearchRules.normalize(it.left, it.top, it.right, it.bottom, width, height)
            },
        ).takeIf { it.rects.isNotEmpty() }
    }
}
