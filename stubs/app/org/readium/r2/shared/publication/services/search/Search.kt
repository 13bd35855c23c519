// Stand-in for Readium's search service: a string search over each reading-order resource's text
// (as a ResourceContentExtractor gives it), one batch of locators per resource.
package org.readium.r2.shared.publication.services.search

import java.util.Locale
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.positionLists
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.content.ResourceContentExtractor

/**
 * Readium's SearchService also exposes the options it supports; this stub's interface has only
 * search.
 */
interface SearchService {

    data class Options(
        val caseSensitive: Boolean? = null,
        val diacriticSensitive: Boolean? = null,
        val wholeWord: Boolean? = null,
        val exact: Boolean? = null,
        val language: Language? = null,
        val regularExpression: Boolean? = null,
        val otherOptions: Map<String, String> = emptyMap(),
    )

    suspend fun search(query: String, options: Options?): SearchIterator
}

/** A failed search step. */
class SearchError(override val message: String, override val cause: Error? = null) : Error

/** The results of one search, batch by batch; null once they are all given. */
interface SearchIterator {
    suspend fun next(): Try<LocatorCollection?, SearchError>
    /**
     * A plain function here, while Readium's SearchIterator.close suspends.
     */
    fun close() {}
}

/** Installs a search service on the publication being built. */
var Publication.ServicesBuilder.searchServiceFactory: ((Publication) -> SearchService)?
    get() = search
    set(value) {
        search = value
    }

/** Searches the publication; null when it has no search service. */
suspend fun Publication.search(query: String, options: SearchService.Options? = null): SearchIterator? =
    searchService?.search(query, options)

object StringSearchService {

    /** How matches are found in a resource's text. */
    interface Algorithm {
        val options: SearchService.Options
        suspend fun findRanges(query: String, options: SearchService.Options, text: String, locale: Locale): List<IntRange>
    }

    fun createDefaultFactory(
        searchAlgorithm: Algorithm,
        extractorFactory: ResourceContentExtractor.Factory,
    ): (Publication) -> SearchService = { publication -> Service(publication, searchAlgorithm, extractorFactory) }

    private class Service(
        val publication: Publication,
        val algorithm: Algorithm,
        val extractors: ResourceContentExtractor.Factory,
    ) : SearchService {
        override suspend fun search(query: String, options: SearchService.Options?): SearchIterator {
            val merged = (options ?: algorithm.options).let { o ->
                o.copy(language = o.language ?: publication.metadata.language)
            }
            val locale = merged.language?.locale ?: Locale.getDefault()
            return object : SearchIterator {
                var index = 0

                override suspend fun next(): Try<LocatorCollection?, SearchError> {
                    while (index < publication.readingOrder.size) {
                        val i = index++
                        val found = searchResource(i, query, merged, locale)
                        if (found.isNotEmpty()) return Try.success(LocatorCollection(found))
                    }
                    return Try.success(null)
                }
            }
        }

        private suspend fun searchResource(i: Int, query: String, options: SearchService.Options, locale: Locale): List<Locator> {
            val link = publication.readingOrder[i]
            val type = link.mediaType ?: MediaType.ofExtension(link.url().toString())
            // Resources that cannot be opened or extracted are skipped here, so next() never
            // fails; Readium's search turns a read failure into a SearchError.
            val resource = publication.get(link) ?: return emptyList()
            val text = resource.use { r ->
                val extractor = extractors.createExtractor(r, type)
                    ?: if (type.isHtml) ResourceContentExtractor.Html else return emptyList()
                extractor.extractText(r).getOrNull()
            } ?: return emptyList()
            if (text.isEmpty()) return emptyList()
            val positions = publication.positionLists().getOrNull(i).orEmpty()
            val start = positions.firstOrNull()?.locations?.totalProgression ?: 0.0
            val end = publication.positionLists().getOrNull(i + 1)?.firstOrNull()?.locations?.totalProgression ?: 1.0
            return algorithm.findRanges(query, options, text, locale).filter { !it.isEmpty() && it.last < text.length }.map { r ->
                val progression = r.first.toDouble() / text.length
                Locator(
                    href = link.url().removeFragment(),
                    mediaType = type,
                    title = link.title,
                    locations = Locator.Locations(
                        progression = progression,
                        position = positions.lastOrNull { (it.locations.progression ?: 0.0) <= progression }?.locations?.position,
                        totalProgression = start + progression * (end - start),
                    ),
                    text = Locator.Text(
                        before = text.substring((r.first - SNIPPET).coerceAtLeast(0), r.first),
                        highlight = text.substring(r),
                        after = text.substring(r.last + 1, (r.last + 1 + SNIPPET).coerceAtMost(text.length)),
                    ),
                )
            }
        }
    }

    private const val SNIPPET = 50
}
