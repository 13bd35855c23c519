package com.quamevio.bastion.pdfium

/**
 * Entry point for the PDFium backend: loads the native library and holds the lock that
 * serializes all PDFium calls.
 */
object Pdfium {
    /** False when the native library failed to load. */
    val available: Boolean by lazy {
        // lazy runs this once; runCatching turns a load failure into a lasting false instead of a
        // throw.
        runCatching { System.loadLibrary("bastion_pdfium") }.isSuccess
    }

    /**
     * Single lock guarding every PDFium call, across all open documents, process-wide.
     */
    internal val lock = Any()
}
