// Stand-in for Readium's content service: the publication's text, element by element (one per
// leaf block of each HTML resource), each with its locator.
package org.readium.r2.shared.publication.services.content

import org.jsoup.Jsoup
import org.jsoup.nodes.Element as HtmlElement
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.data.decodeString
import org.readium.r2.shared.util.mediatype.MediaType

interface Content {

    fun iterator(): Iterator

    /**
     * Only forward moves exist in this stub; Readium's Content.Iterator also has hasPrevious and
     * previous.
     */
    interface Iterator {
        suspend fun hasNext(): Boolean
        suspend fun next(): Element
    }

    interface Element {
        val locator: Locator
        val attributes: List<Attribute<*>>
    }

    data class Attribute<V>(val key: AttributeKey<V>, val value: V)

    data class AttributeKey<V>(val key: String) {
        companion object {
            val ACCESSIBILITY_LABEL = AttributeKey<String>("accessibilityLabel")
            val LANGUAGE = AttributeKey<Language>("language")
        }
    }

    data class TextElement(
        override val locator: Locator,
        val role: Role,
        val segments: List<Segment>,
        override val attributes: List<Attribute<*>> = emptyList(),
    ) : Element {
        val text: String get() = segments.joinToString("") { it.text }

        /**
         * A plain enum here, so a heading carries no level; in Readium, Role is a sealed type
         * whose Heading holds its level.
         */
        enum class Role { Body, Heading, Quote }

        data class Segment(
            val locator: Locator,
            val text: String,
            val attributes: List<Attribute<*>> = emptyList(),
        )
    }

    data class ImageElement(
        override val locator: Locator,
        val embeddedLink: Link,
        val caption: String?,
        override val attributes: List<Attribute<*>>,
    ) : Element

    data class SvgElement(
        override val locator: Locator,
        val svg: String,
        val caption: String?,
        override val attributes: List<Attribute<*>>,
    ) : Element
}

/** The publication's content from [start] (its resource, from its progression on), else from the beginning. */
fun Publication.content(start: Locator? = null): Content? {
    // Here null comes only from an empty reading order; Readium's content() gives null when the
    // publication has no content service.
    if (readingOrder.isEmpty()) return null
    val first = start?.let { s -> readingOrder.indexOfFirst { it.url().removeFragment().isEquivalent(s.href.removeFragment()) } }
        ?.takeIf { it >= 0 } ?: 0
    val from = start?.locations?.progression ?: 0.0
    val publication = this
    return object : Content {
        override fun iterator(): Content.Iterator = object : Content.Iterator {
            private var resource = first
            private var queue = ArrayDeque<Content.Element>()

            override suspend fun hasNext(): Boolean {
                while (queue.isEmpty() && resource < readingOrder.size) {
                    val index = resource++
                    val all = elementsOf(publication, readingOrder[index])
                    // In the first resource, start at the element holding [from].
                    val skip = if (index != first) 0
                    else (all.indexOfLast { (it.locator.locations.progression ?: 0.0) <= from + 1e-9 }).coerceAtLeast(0)
                    queue = ArrayDeque(all.drop(skip))
                }
                return queue.isNotEmpty()
            }

            override suspend fun next(): Content.Element {
                if (!hasNext()) throw NoSuchElementException()
                return queue.removeFirst()
            }
        }
    }
}

private val BLOCKS = setOf("p", "h1", "h2", "h3", "h4", "h5", "h6", "li", "blockquote", "pre", "dt", "dd", "td", "th", "figcaption", "div", "section")

/** The text elements of one HTML resource: its leaf blocks that hold text. */
internal suspend fun elementsOf(publication: Publication, link: Link): List<Content.Element> {
    val type = link.mediaType ?: MediaType.ofExtension(link.url().toString())
    if (!type.isHtml) return emptyList()
    val html = publication.get(link)?.use { it.read().getOrNull() }?.decodeString()?.getOrNull() ?: return emptyList()
    val body = Jsoup.parse(html).body()
    val whole = body.text()
    val leaves = body.select("*").filter { e ->
        e.normalName() in BLOCKS && e.select("*").none { it !== e && it.normalName() in BLOCKS } && e.text().isNotBlank()
    }
    var searchFrom = 0
    return leaves.map { e ->
        val text = e.text()
        val at = whole.indexOf(text, searchFrom).takeIf { it >= 0 } ?: searchFrom
        searchFrom = at + text.length
        val locator = Locator(
            href = link.url().removeFragment(),
            mediaType = type,
            title = link.title,
            locations = Locator.Locations(
                progression = if (whole.isEmpty()) 0.0 else at.toDouble() / whole.length,
                otherLocations = e.id().takeIf { it.isNotEmpty() }?.let { mapOf("cssSelector" to "#$it") } ?: emptyMap(),
            ),
            text = Locator.Text(
                before = whole.substring((at - 50).coerceAtLeast(0), at).takeIf { it.isNotEmpty() },
                highlight = text,
                after = whole.substring(searchFrom.coerceAtMost(whole.length), (searchFrom + 50).coerceAtMost(whole.length))
                    .takeIf { it.isNotEmpty() },
            ),
        )
        val language = languageOf(e)?.let { listOf(Content.Attribute(Content.AttributeKey.LANGUAGE, Language(it))) }
            ?: emptyList()
        // This stub yields only text elements, each with a single segment for the whole block;
        // Readium's HTML iterator also yields image, audio and video elements and splits text into
        // several segments.
        Content.TextElement(
            locator = locator,
            role = when {
                e.normalName().matches(Regex("h[1-6]")) -> Content.TextElement.Role.Heading
                e.normalName() == "blockquote" -> Content.TextElement.Role.Quote
                else -> Content.TextElement.Role.Body
            },
            segments = listOf(Content.TextElement.Segment(locator, text, language)),
            attributes = language,
        )
    }
}

private fun languageOf(e: HtmlElement): String? {
    var n: HtmlElement? = e
    while (n != null) {
        (n.attr("xml:lang").ifEmpty { n.attr("lang") }).takeIf { it.isNotBlank() }?.let { return it }
        n = n.parent()
    }
    return null
}
