// Stand-in for Readium's org.readium.r2.shared.util.mediatype.MediaType: a media type such as
// application/xhtml+xml, compared by type and subtype.
package org.readium.r2.shared.util.mediatype

class MediaType private constructor(val type: String, val subtype: String) {

    override fun toString(): String = "$type/$subtype"
    override fun equals(other: Any?): Boolean = other is MediaType && other.type == type && other.subtype == subtype
    override fun hashCode(): Int = toString().hashCode()

    val isHtml: Boolean get() = this == HTML || this == XHTML
    val isBitmap: Boolean get() = type == "image" && subtype != "svg+xml"

    companion object {
        /** The media type named by [string] ("text/html; charset=utf-8"), else null. */
        operator fun invoke(string: String): MediaType? {
            val s = string.substringBefore(';').trim().lowercase()
            val type = s.substringBefore('/', "")
            val subtype = s.substringAfter('/', "")
            return if (type.isEmpty() || subtype.isEmpty()) null else MediaType(type, subtype)
        }

        val HTML = MediaType("text", "html")
        val XHTML = MediaType("application", "xhtml+xml")
        val EPUB = MediaType("application", "epub+zip")
        val NCX = MediaType("application", "x-dtbncx+xml")
        val CSS = MediaType("text", "css")
        val TEXT = MediaType("text", "plain")
        val BINARY = MediaType("application", "octet-stream")

        /** A guess from a file name's extension, for resources the manifest leaves untyped. */
        fun ofExtension(name: String): MediaType = when (name.substringAfterLast('.', "").lowercase()) {
            "xhtml", "xht" -> XHTML
            "html", "htm" -> HTML
            "css" -> CSS
            "ncx" -> NCX
            "txt" -> TEXT
            "jpg", "jpeg" -> MediaType("image", "jpeg")
            "png" -> MediaType("image", "png")
            "gif" -> MediaType("image", "gif")
            "svg" -> MediaType("image", "svg+xml")
            "epub" -> EPUB
            else -> BINARY
        }
    }
}
