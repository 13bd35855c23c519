// Stand-in for Readium's positions service: each reading-order resource is split into positions of
// 1024 bytes, numbered through the whole book.
package org.readium.r2.shared.publication.services

import kotlin.math.ceil
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.mediatype.MediaType

/** The positions of each reading-order resource, in reading order. */
suspend fun Publication.positionsByReadingOrder(): List<List<Locator>> = positionLists()

internal fun Publication.positionLists(): List<List<Locator>> {
    positionsCache?.let { return it }
    val counts = readingOrder.map { ceil(sizeOf(it.url()) / POSITION_BYTES).toInt().coerceAtLeast(1) }
    val total = counts.sum()
    var before = 0
    val lists = readingOrder.mapIndexed { i, link ->
        val count = counts[i]
        List(count) { n ->
            Locator(
                href = link.url().removeFragment(),
                mediaType = link.mediaType ?: MediaType.XHTML,
                title = link.title,
                locations = Locator.Locations(
                    progression = n.toDouble() / count,
                    position = before + n + 1,
                    totalProgression = (before + n).toDouble() / total,
                ),
            )
        }.also { before += count }
    }
    positionsCache = lists
    return lists
}

private const val POSITION_BYTES = 1024.0
