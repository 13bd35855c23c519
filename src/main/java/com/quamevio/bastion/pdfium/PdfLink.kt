/*
 * One page link: its box plus a nullable target page and URI.
 */
package com.quamevio.bastion.pdfium

data class PdfLink(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val page: Int?,
    val uri: String?,
)
