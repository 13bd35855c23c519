// Stand-in for Readium's org.readium.r2.shared.util.resource.content.ResourceContentExtractor: turns
// a resource into the plain text that search runs over.
package org.readium.r2.shared.util.resource.content

import org.jsoup.Jsoup
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.decodeString
import org.readium.r2.shared.util.getOrElse
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource

interface ResourceContentExtractor {

    suspend fun extractText(resource: Resource): Try<String, ReadError>

    interface Factory {
        suspend fun createExtractor(resource: Resource, mediaType: MediaType): ResourceContentExtractor?
    }

    /** The plain extractor: an HTML page's body text, as jsoup reads it. */
    object Html : ResourceContentExtractor {
        override suspend fun extractText(resource: Resource): Try<String, ReadError> {
            val bytes = resource.read().getOrElse { return Try.failure(it) }
            val html = bytes.decodeString().getOrNull() ?: return Try.success("")
            return Try.success(Jsoup.parse(html).body().text())
        }
    }
}
