/*
 * Maps each supported document format to its MIME type and extension, and resolves a format from
 * either.
 */
package com.quamevio.bastion.library.model

enum class DocumentFormat(val mimeType: String, val extension: String) {
    PDF("application/pdf", "pdf"),
    EPUB("application/epub+zip", "epub"),
    MOBI("application/x-mobipocket-ebook", "mobi"),
    TXT("text/plain", "txt");

    companion object {
        /**
         * Exact, case-insensitive match; a null or unknown type returns null.
         */
        fun fromMimeType(mime: String?): DocumentFormat? =
            entries.firstOrNull { it.mimeType.equals(mime, ignoreCase = true) }

        fun fromFileName(name: String): DocumentFormat? {
            // A name without a dot gives an empty extension and so null; "Book.PRC" gives "prc",
            // which maps to MOBI.
            val ext = name.substringAfterLast('.', "").lowercase()
            return when (ext) {
                "pdf" -> PDF
                "epub" -> EPUB
                "mobi", "prc" -> MOBI
                "txt", "text" -> TXT
                else -> null
            }
        }

        /**
         * Holds the MIME types of all four formats in declaration order.
         */
        val supportedMimeTypes: Array<String> = entries.map { it.mimeType }.toTypedArray()
    }
}
