// Stand-in for Readium's org.readium.r2.shared.publication.Link: a resource of the publication, or
// an entry of its contents or page list.
package org.readium.r2.shared.publication

import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

data class Link(
    /** Relative to the publication's root, fragment included. */
    val href: Url,
    val mediaType: MediaType? = null,
    val title: String? = null,
    val rels: Set<String> = emptySet(),
    val children: List<Link> = emptyList(),
) {
    /** This link's URL. */
    fun url(): Url = href
}
