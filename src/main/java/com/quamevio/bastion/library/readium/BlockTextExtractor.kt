package com.quamevio.bastion.library.readium

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.DecodeError
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.decodeString
import org.readium.r2.shared.util.getOrElse
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.resource.content.ResourceContentExtractor
import kotlin.text.Regex

/**
 *  Extracts text from an HTML resource, keeping block boundaries as newlines.
 *
 *  Undecodable content yields empty text; running out of memory while decoding is reported as a read error.
 */
internal object BlockTextExtractor : ResourceContentExtractor {

    private const val EDGE: Char = '\uE000'

    private val EDGES: Regex = Regex("")

    override suspend fun extractText(resource: Resource): Try<String, ReadError> = withContext(Dispatchers.IO) {
        val bytes = resource.read().getOrElse { return@withContext Try.failure(it) }
        val raw = bytes.decodeString()
            .getOrElse {
                when (it) {
                    is DecodeError.OutOfMemory -> return@withContext Try.failure(ReadError.OutOfMemory(it.cause))
                    is DecodeError.Decoding -> ""
                }
            }

        Try.success(Parser.unescapeEntities(blockText(raw), /* inAttribute = */ false))
    }

    /**
     *  Returns the trimmed body text of [html], after marking the edges of block elements with text nodes and
     *  replacing [EDGES] matches with newlines.
     */
    fun blockText(html: String): String {
        val body = Jsoup.parse(html).body()

        for (element in body.select("*")) {
            when {
                element.normalName() == "" -> element.after(TextNode(""))
                element.isBlock -> {
                    element.prependChild(TextNode(""))
                    element.appendChild(TextNode(""))
                }
            }
        }

        return body.text().replace(EDGES, "\n").trim()
    }
}
