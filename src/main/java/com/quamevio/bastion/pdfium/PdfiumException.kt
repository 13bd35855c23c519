/*
 * Turns the error code from a failed open into a readable message, with unknown codes shown by
 * number.
 */
package com.quamevio.bastion.pdfium

class PdfiumException(val code: Int) : Exception(
    when (code) {
        4 -> "The PDF needs a password"
        5 -> "The PDF uses a protection PDFium does not support"
        3 -> "Not a PDF, or a damaged one"
        2 -> "The file could not be opened"
        else -> "PDFium could not open the PDF ($code)"
    }
)
