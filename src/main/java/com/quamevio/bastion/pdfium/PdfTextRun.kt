/*
 * One character of page text as a string, with its box.
 */
package com.quamevio.bastion.pdfium

data class PdfTextRun(
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
