/*
 * Picks an extractor by media type: HTML and XHTML resources get BlockTextExtractor, and anything
 * else gets null.
 */
package com.quamevio.bastion.library.readium

import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.resource.content.ResourceContentExtractor

internal class BlockTextExtractorFactory : ResourceContentExtractor.Factory {

    override suspend fun createExtractor(resource: Resource, mediaType: MediaType): ResourceContentExtractor? =
        if (mediaType == MediaType.HTML || mediaType == MediaType.XHTML) {
            // The same object serves every resource, because it keeps no per-resource state.
            BlockTextExtractor
        } else {
            null
        }
}
