/*
 * One outline entry: trimmed title, nesting depth, nullable target page and URI.
 */
package com.quamevio.bastion.pdfium

data class PdfOutlineItem(val title: String, val depth: Int, val page: Int?, val uri: String?)
