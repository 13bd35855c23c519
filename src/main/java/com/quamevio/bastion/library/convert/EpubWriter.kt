/*
 * Packs ready chapter XHTML strings and lazily produced asset bytes into an EPUB zip at the target
 * path. `write` emits the entries in a fixed order: mimetype, container.xml pointing at the
 * package, the chapters, the assets, then nav and package. The package's manifest lists only the
 * assets whose producers actually returned bytes. `nav` turns heading levels into nested ordered
 * lists, and `opf` builds a package whose identifier is derived from source and title.
 * `chapterXhtml` and `esc` help callers build chapter documents.
 */
package com.quamevio.bastion.library.convert

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes an EPUB 3 package from ready chapter documents: chapter `i` is stored as
 * `ch{i}.xhtml`, assets under the names given (e.g. `images/r12.jpg`, relative to the
 * chapters), and the contents (nav) is built from [Heading]s.
 */
object EpubWriter {

    /** A contents entry: heading [text] at [level], anchored at `#id` in chapter [chapter]. */
    data class Heading(val level: Int, val text: String, val chapter: Int, val id: String)

    /**
     * Every entry except mimetype and container.xml sits under this folder; container.xml names
     * the package by this path, and manifest hrefs are relative to it.
     */
    private const val DIR = "OEBPS"

    /**
     * @param source what the book was converted from ("txt", "mobi"), kept as `dc:source`.
     * @param assets entry name to bytes; an asset whose bytes are null is left out.
     */
    fun write(
        target: File,
        source: String,
        title: String,
        chapters: List<String>,
        headings: List<Heading>,
        assets: Map<String, () -> ByteArray?> = emptyMap(),
    ) {
        // `outputStream()` truncates an existing file, so an earlier book at the same path is
        // replaced.
        target.parentFile?.mkdirs()
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            // The mimetype entry comes first and uncompressed, as the OCF container requires.
            val mime = "application/epub+zip".toByteArray()
            // `ZipOutputStream` requires size, compressed size and CRC to be set before a STORED
            // entry is opened; without them it throws.
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED
                size = mime.size.toLong()
                compressedSize = mime.size.toLong()
                crc = CRC32().apply { update(mime) }.value
            })
            zip.write(mime)
            zip.closeEntry()
            // Entries written through this helper use the stream's default DEFLATED method.
            fun put(name: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
            put(
                "META-INF/container.xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container version=\"1.0\" " +
                    "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>" +
                    "<rootfile full-path=\"$DIR/content.opf\" media-type=\"application/oebps-package+xml\"/>" +
                    "</rootfiles></container>").toByteArray(),
            )
            // Names follow the list position, so three chapters become ch0.xhtml, ch1.xhtml and
            // ch2.xhtml, and spine order equals list order.
            val chapterNames = chapters.indices.map { "ch$it.xhtml" }
            chapters.forEachIndexed { i, xhtml -> put("$DIR/${chapterNames[i]}", xhtml.toByteArray()) }
            // Only names that were really stored are collected, so the manifest never lists a file
            // that is absent from the zip.
            val written = ArrayList<String>()
            for ((name, bytes) in assets) {
                // A producer that throws or returns null is skipped rather than failing the whole
                // book.
                val data = runCatching { bytes() }.getOrNull() ?: continue
                put("$DIR/$name", data)
                written += name
            }
            // These two entries are written last because the package needs the list of assets
            // written above.
            put("$DIR/nav.xhtml", nav(title, headings, chapterNames).toByteArray())
            put("$DIR/content.opf", opf(source, title, chapterNames, written).toByteArray())
        }
    }

    /** One chapter document around [bodyHtml] (already XHTML), with [css] inline. */
    fun chapterXhtml(title: String, bodyHtml: String, css: String): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n" +
            "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">" +
            "<head><meta charset=\"UTF-8\"/><title>${esc(title)}</title><style>$css</style></head>" +
            "<body>$bodyHtml</body></html>"

    /** Escapes text for XML content and attribute values. */
    fun esc(s: String): String = buildString(s.length) {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }

    private fun nav(title: String, headings: List<Heading>, chapters: List<String>): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n")
            .append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">")
            .append("<head><meta charset=\"UTF-8\"/><title>").append(esc(title)).append("</title></head>")
            .append("<body><nav epub:type=\"toc\" id=\"toc\"><h1>").append(esc(title)).append("</h1>")
        // Headings that point at a chapter index outside the list are dropped.
        val entries = headings.filter { it.chapter in chapters.indices }
        if (entries.isEmpty()) {
            // With no usable headings, the contents has a single entry titled with the book name.
            // It links the first chapter, or ch0.xhtml when there are no chapters.
            sb.append("<ol><li><a href=\"${chapters.firstOrNull() ?: "ch0.xhtml"}\">${esc(title)}</a></li></ol>")
        } else {
            // Deeper headings nest inside the entry before them; a shallower one closes the lists opened since.
            val open = ArrayList<Int>()
            for (h in entries) {
                // `open` is a stack of list levels. Tracing levels 1,2,2,1: `<ol>` [1], `<ol>`
                // [1,2], `</li>`, then for 1 `</li></ol></li>` pops to [1]. The final `</li></ol>`
                // balances everything.
                if (open.isEmpty() || h.level > open.last()) {
                    sb.append("<ol>")
                    open += h.level
                } else {
                    sb.append("</li>")
                    // The outermost list is never popped, so a heading shallower than the first
                    // one becomes a sibling in the outer list.
                    while (open.size > 1 && h.level < open.last()) {
                        sb.append("</ol></li>")
                        open.removeAt(open.size - 1)
                    }
                }
                // The id and text are escaped. The chapter name is generated by `write` and goes
                // in unescaped.
                sb.append("<li><a href=\"${chapters[h.chapter]}#${esc(h.id)}\">${esc(h.text)}</a>")
            }
            // Each still-open level closes its last item and then its list.
            repeat(open.size) { sb.append("</li></ol>") }
        }
        return sb.append("</nav></body></html>").toString()
    }

    private fun opf(source: String, title: String, chapters: List<String>, assets: List<String>): String {
        // The timestamp is in UTC with second precision; `Locale.US` keeps the digits ASCII.
        val modified = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        // `nameUUIDFromBytes` yields an MD5-based UUID, so the same source and title always give
        // the same identifier, whatever the write time.
        val id = UUID.nameUUIDFromBytes("$source:$title".toByteArray())
        val sb = StringBuilder()
        // The language is written as "und", the BCP 47 code for undetermined.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">")
            .append("<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">")
            .append("<dc:identifier id=\"uid\">urn:uuid:$id</dc:identifier>")
            .append("<dc:title>").append(esc(title)).append("</dc:title><dc:language>und</dc:language>")
            .append("<dc:source>").append(esc(source)).append("</dc:source>")
            .append("<meta property=\"dcterms:modified\">$modified</meta></metadata><manifest>")
            .append("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>")
        // The manifest ids `ch{i}` are the ones the spine's itemrefs point at.
        chapters.forEachIndexed { i, name ->
            sb.append("<item id=\"ch$i\" href=\"$name\" media-type=\"application/xhtml+xml\"/>")
        }
        // Asset ids `a{i}` follow the order in which the assets were written.
        assets.forEachIndexed { i, name ->
            sb.append("<item id=\"a$i\" href=\"${esc(name)}\" media-type=\"${mediaType(name)}\"/>")
        }
        sb.append("</manifest><spine>")
        // Only chapters enter the spine; the nav and the assets are manifest-only.
        chapters.indices.forEach { sb.append("<itemref idref=\"ch$it\"/>") }
        return sb.append("</spine></package>").toString()
    }

    /**
     * The extension is taken after the last dot and lowercased, so "images/R12.JPG" gives
     * image/jpeg. A name without a dot, or with an unknown extension, gets
     * application/octet-stream.
     */
    private fun mediaType(name: String): String = when (name.substringAfterLast('.').lowercase(Locale.ROOT)) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "bmp" -> "image/bmp"
        "css" -> "text/css"
        else -> "application/octet-stream"
    }
}
