// Stand-in for Readium's org.readium.r2.streamer.PublicationOpener: parses an opened asset into a
// Publication, letting the caller install services first.
package org.readium.r2.streamer

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.streamer.parser.DefaultPublicationParser

class PublicationOpener(private val publicationParser: DefaultPublicationParser) {

    sealed class OpenError(override val message: String, override val cause: Error?) : Error {
        class FormatNotSupported(cause: Error?) : OpenError("This file is not an EPUB the reader can open.", cause)
    }

    suspend fun open(
        asset: Asset,
        allowUserInteraction: Boolean,
        onCreatePublication: Publication.Builder.() -> Unit = {},
    ): Try<Publication, OpenError> {
        // allowUserInteraction is ignored here; in Readium it lets content protections ask the
        // user, for example for a passphrase.
        val builder = publicationParser.parse(asset).getOrNull()
            ?: return Try.failure(OpenError.FormatNotSupported(null))
        builder.onCreatePublication()
        return Try.success(builder.build())
    }
}
