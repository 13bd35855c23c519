// Stand-in for Readium's org.readium.r2.shared.util.Url: a URL held as text, relative (a path in the
// publication) or absolute (with a scheme).
package org.readium.r2.shared.util

import java.io.File
import java.net.URI
import java.net.URLDecoder

sealed class Url(protected val value: String) {

    /** The path part, decoded; null when there is none. */
    val path: String?
        get() = value.substringBefore('#').substringBefore('?')
            .let { if (this is AbsoluteUrl) runCatching { URI(it).path }.getOrNull() else it }
            ?.let { runCatching { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }.getOrDefault(it) }

    /** The fragment, without '#'; null when there is none. */
    val fragment: String? get() = value.substringAfter('#', "").takeIf { '#' in value }

    fun removeFragment(): Url = if ('#' in value) create(value.substringBefore('#')) else this

    /** The same URL with its path resolved ("a/./b/../c" → "a/c") and percent-escapes decoded. */
    fun normalize(): Url {
        val head = if (this is AbsoluteUrl) value.substringBefore(':') + ":" else ""
        val rest = value.removePrefix(head)
        val fragment = rest.substringAfter('#', "").let { if ('#' in rest) "#$it" else "" }
        val pathAndQuery = rest.substringBefore('#')
        val query = pathAndQuery.substringAfter('?', "").let { if ('?' in pathAndQuery) "?$it" else "" }
        val path = pathAndQuery.substringBefore('?')
        val lead = path.takeWhile { it == '/' }
        val parts = ArrayDeque<String>()
        for (p in path.removePrefix(lead).split('/')) {
            when (p) {
                "." -> {}
                ".." -> if (parts.isNotEmpty() && parts.last() != "..") parts.removeLast() else if (lead.isEmpty()) parts.addLast(p)
                else -> parts.addLast(runCatching { URLDecoder.decode(p.replace("+", "%2B"), "UTF-8") }.getOrDefault(p))
            }
        }
        return create(head + lead + parts.joinToString("/") + query + fragment)
    }

    /** True when both point at the same thing once normalized. */
    fun isEquivalent(other: Url?): Boolean = other != null && normalize().toString() == other.normalize().toString()

    /** [other] read relative to this URL. */
    fun resolve(other: Url): Url {
        if (other is AbsoluteUrl) return other
        val o = other.toString()
        if (o.startsWith("#")) return create(value.substringBefore('#') + o)
        if (o.startsWith("/")) return create(o.removePrefix("/"))
        val base = value.substringBefore('#').substringBefore('?')
        val dir = if ('/' in base) base.substringBeforeLast('/') + "/" else ""
        return create(dir + o).normalize()
    }

    override fun toString(): String = value
    override fun equals(other: Any?): Boolean = other is Url && other.value == value
    override fun hashCode(): Int = value.hashCode()

    companion object {
        private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

        private fun create(s: String): Url = if (SCHEME.containsMatchIn(s)) AbsoluteUrl(s) else RelativeUrl(s)

        /** A URL from its text; null for blank text or text with spaces that a URL cannot hold. */
        operator fun invoke(url: String): Url? {
            if (url.isBlank()) return null
            return create(url.trim().replace(" ", "%20"))
        }

        /** A URL from a decoded path: characters a URL cannot hold are escaped. */
        fun fromDecodedPath(path: String): Url? = invoke(
            path.split('/').joinToString("/") { seg ->
                java.net.URLEncoder.encode(seg, "UTF-8").replace("+", "%20")
            },
        )
    }
}

/** A URL with a scheme: file://, http://, mailto: … */
class AbsoluteUrl internal constructor(value: String) : Url(value) {
    val scheme: String get() = value.substringBefore(':').lowercase()

    /** The local file this URL names, for a file:// URL. */
    fun toFile(): File? = if (scheme == "file") runCatching { File(URI(value.substringBefore('#'))) }.getOrNull() else null
}

/** A URL without a scheme: a path inside a publication. */
class RelativeUrl internal constructor(value: String) : Url(value)

/** The file:// URL of this file. */
fun File.toUrl(): AbsoluteUrl = AbsoluteUrl(absoluteFile.toURI().toString())
