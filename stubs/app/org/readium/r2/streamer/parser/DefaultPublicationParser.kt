// Stand-in for Readium's EPUB parser: container.xml → package document (metadata, manifest, spine)
// → navigation document (toc, page-list) or NCX (navMap, pageList).
package org.readium.r2.streamer.parser

import android.content.Context
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.mediatype.MediaType

class DefaultPublicationParser(
    @Suppress("unused") private val context: Context,
    @Suppress("unused") private val httpClient: HttpClient,
    @Suppress("unused") private val assetRetriever: AssetRetriever,
    /** PDF parsing is not offered: Bastion reads PDFs elsewhere. */
    @Suppress("unused") private val pdfFactory: Any?,
) {
    class ParseError(override val message: String, override val cause: Error? = null) : Error

    /**
     * Every asset is opened as an EPUB zip; Readium's parser also reads PDF, audiobooks, comics
     * and Readium Web Publications, choosing a parser by the asset's format.
     */
    suspend fun parse(asset: Asset): Try<Publication.Builder, ParseError> = try {
        Try.success(parseEpub(asset.zip))
    } catch (e: Exception) {
        Try.failure(ParseError("Not a readable EPUB: ${e.message}", ThrowableError(e)))
    }

    private fun parseEpub(zip: ZipFile): Publication.Builder {
        // META-INF/encryption.xml is never read here; Readium reads it to note which resources are
        // encrypted.
        val container = xml(zip, "META-INF/container.xml") ?: error("no META-INF/container.xml")
        val opfPath = container.select("rootfile").firstOrNull()?.attr("full-path")?.takeIf { it.isNotBlank() }
            ?: error("no rootfile")
        val opf = xml(zip, opfPath) ?: error("no package document at $opfPath")
        val base = Url(opfPath)!!

        // Only the title and languages are read; Readium also takes identifiers, contributors,
        // subjects, dates, reading progression and more from the package metadata.
        val languages = opf.select("metadata > *").filter { it.tagName().substringAfter(':') == "language" }.map { it.text().trim() }
        val title = opf.select("metadata > *").firstOrNull { it.tagName().substringAfter(':') == "title" }?.text()?.trim()

        class Item(val id: String, val link: Link, val properties: Set<String>)
        val items = opf.select("manifest > item").mapNotNull { e ->
            val href = Url(e.attr("href"))?.let { base.resolve(it) } ?: return@mapNotNull null
            val type = MediaType(e.attr("media-type")) ?: MediaType.ofExtension(href.toString())
            Item(e.attr("id"), Link(href = href, mediaType = type), e.attr("properties").split(' ').filter { it.isNotBlank() }.toSet())
        }
        val byId = items.associateBy { it.id }
        val spine = opf.select("spine > itemref").filter { it.attr("linear") != "no" }.mapNotNull { byId[it.attr("idref")] }
        val readingOrder = spine.map { it.link }
        val resources = items.filter { it !in spine }.map { it.link }

        var toc = emptyList<Link>()
        var pages = emptyList<Link>()
        items.firstOrNull { "nav" in it.properties }?.let { nav ->
            val doc = html(zip, nav.link.url()) ?: return@let
            // Only the toc and page-list navs are kept; Readium also collects landmarks and lists
            // of illustrations, tables, audio and video.
            for (n in doc.select("nav")) {
                val kind = n.attr("epub:type").split(' ')
                val list = n.selectFirst("ol") ?: continue
                if ("toc" in kind) toc = navList(list, nav.link.url())
                if ("page-list" in kind) pages = navList(list, nav.link.url())
            }
        }
        if (toc.isEmpty() || pages.isEmpty()) {
            val ncxItem = opf.selectFirst("spine")?.attr("toc")?.let { byId[it] }
                ?: items.firstOrNull { it.link.mediaType == MediaType.NCX }
            ncxItem?.let { ncx ->
                val doc = xml(zip, ncx.link.url().toString()) ?: return@let
                if (toc.isEmpty()) doc.selectFirst("navMap")?.let { toc = navPoints(it, ncx.link.url()) }
                if (pages.isEmpty()) doc.selectFirst("pageList")?.let { list ->
                    pages = list.select("pageTarget").mapNotNull { ncxLink(it, ncx.link.url()) }
                }
            }
        }
        return Publication.Builder(
            Publication.Metadata(title, languages), readingOrder, resources, toc, pages, zip,
        )
    }

    /** Entries of a navigation document's list: `<li><a href>title</a><ol>…</ol></li>`; a heading `<span>` has no href. */
    private fun navList(ol: Element, base: Url): List<Link> = ol.children().filter { it.normalName() == "li" }.mapNotNull { li ->
        val head = li.children().firstOrNull { it.normalName() == "a" || it.normalName() == "span" } ?: return@mapNotNull null
        val children = li.children().firstOrNull { it.normalName() == "ol" }?.let { navList(it, base) } ?: emptyList()
        val href = head.attr("href").takeIf { it.isNotBlank() }?.let { Url(it) }?.let { base.resolve(it) }
            ?: children.firstOrNull()?.href
            ?: return@mapNotNull null
        Link(href = href, title = head.text().trim(), children = children)
    }

    private fun navPoints(parent: Element, base: Url): List<Link> =
        parent.children().filter { it.tagName() == "navPoint" }.mapNotNull { point ->
            ncxLink(point, base)?.copy(children = navPoints(point, base))
        }

    private fun ncxLink(e: Element, base: Url): Link? {
        val src = e.children().firstOrNull { it.tagName() == "content" }?.attr("src") ?: return null
        val href = Url(src)?.let { base.resolve(it) } ?: return null
        val title = e.children().firstOrNull { it.tagName() == "navLabel" }?.text()?.trim()
        return Link(href = href, title = title)
    }

    private fun bytes(zip: ZipFile, path: String): ByteArray? {
        val name = Url(path)?.normalize()?.toString() ?: return null
        val entry = zip.getEntry(name) ?: return null
        return zip.getInputStream(entry).use { it.readBytes() }
    }

    private fun xml(zip: ZipFile, path: String): Document? =
        bytes(zip, path)?.let { Jsoup.parse(String(it, Charsets.UTF_8), "", Parser.xmlParser()) }

    private fun html(zip: ZipFile, href: Url): Document? =
        bytes(zip, href.toString())?.let { Jsoup.parse(String(it, Charsets.UTF_8)) }
}
