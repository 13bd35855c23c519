// Stand-in for Readium's org.readium.r2.shared.publication.epub.pageList: the EPUB page-list, from
// the navigation document or the NCX.
package org.readium.r2.shared.publication.epub

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication

val Publication.pageList: List<Link> get() = pageListLinks
