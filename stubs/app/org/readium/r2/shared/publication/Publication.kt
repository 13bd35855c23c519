// Stand-in for Readium's org.readium.r2.shared.publication.Publication: an opened EPUB (its reading
// order, resources, contents and page list) over the book's zip file.
package org.readium.r2.shared.publication

import java.util.zip.ZipFile
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.resource.ZipEntryResource

class Publication internal constructor(
    val metadata: Metadata,
    val readingOrder: List<Link>,
    val resources: List<Link>,
    val tableOfContents: List<Link>,
    /** The EPUB page list (see [org.readium.r2.shared.publication.epub.pageList]). */
    internal val pageListLinks: List<Link>,
    private val zip: ZipFile?,
    servicesBuilder: ServicesBuilder,
) : AutoCloseable {

    class Metadata internal constructor(val title: String?, internal val languages: List<String>) {
        /** The publication's main language, when it names one. */
        val language: Language? get() = languages.firstOrNull()?.takeIf { it.isNotBlank() }?.let { Language(it) }
    }

    /** The services installed on the publication when it is built. */
    class ServicesBuilder internal constructor() {
        internal var search: ((Publication) -> SearchService)? = null
    }

    /** A publication about to be built; `onCreatePublication` runs on it. */
    class Builder internal constructor(
        internal val metadata: Metadata,
        internal val readingOrder: List<Link>,
        internal val resources: List<Link>,
        internal val tableOfContents: List<Link>,
        internal val pageList: List<Link>,
        internal val zip: ZipFile?,
        val servicesBuilder: ServicesBuilder = ServicesBuilder(),
    ) {
        fun build(): Publication =
            Publication(metadata, readingOrder, resources, tableOfContents, pageList, zip, servicesBuilder)
    }

    internal val searchService: SearchService? = servicesBuilder.search?.invoke(this)

    /** The reading-order or resource link for [href], fragment ignored. */
    fun linkWithHref(href: Url): Link? {
        val want = href.removeFragment()
        return (readingOrder + resources).firstOrNull { it.url().removeFragment().isEquivalent(want) }
    }

    /** A locator at [link]: the start of its resource, or its fragment. Null when no resource matches. */
    fun locatorFromLink(link: Link): Locator? {
        val resource = linkWithHref(link.url()) ?: return null
        val fragment = link.url().fragment
        return Locator(
            href = resource.url().removeFragment(),
            mediaType = resource.mediaType ?: MediaType.ofExtension(resource.url().toString()),
            title = link.title ?: resource.title,
            locations = Locator.Locations(
                fragments = listOfNotNull(fragment),
                progression = if (fragment == null) 0.0 else null,
            ),
        )
    }

    /** The bytes of [link]'s resource; null when the publication holds no such file. */
    fun get(link: Link): Resource? = get(link.url())

    internal fun get(href: Url): Resource? {
        val zip = zip ?: return null
        val name = entryName(href)
        return if (zip.getEntry(name) != null) ZipEntryResource(zip, name) else null
    }

    /** The bytes of the resource at [href], read at once; null when there is none. */
    internal fun bytesOf(href: Url): ByteArray? {
        val zip = zip ?: return null
        val entry = zip.getEntry(entryName(href)) ?: return null
        return runCatching { zip.getInputStream(entry).use { it.readBytes() } }.getOrNull()
    }

    /** The uncompressed size of the resource at [href], or 0. */
    internal fun sizeOf(href: Url): Long = zip?.getEntry(entryName(href))?.size?.coerceAtLeast(0) ?: 0

    private fun entryName(href: Url): String = href.removeFragment().normalize().toString().substringBefore('?')

    /** Positions of each reading-order resource, computed once. */
    internal var positionsCache: List<List<Locator>>? = null

    override fun close() {
        runCatching { zip?.close() }
    }

    companion object {
        /** A publication with nothing in it, for a navigator rebuilt without its book. */
        internal fun empty(): Publication =
            Publication(Metadata(null, emptyList()), emptyList(), emptyList(), emptyList(), emptyList(), null, ServicesBuilder())
    }
}
