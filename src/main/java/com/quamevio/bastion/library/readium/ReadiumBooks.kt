package com.quamevio.bastion.library.readium

import android.content.Context
import java.io.File
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.search.StringSearchService
import org.readium.r2.shared.publication.services.search.searchServiceFactory
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpError
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.http.HttpStreamResponse
import org.readium.r2.shared.util.toUrl
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.DefaultPublicationParser

object ReadiumBooks {

    /**
     * Opens [file] as a Publication: resolve the file to a local asset, parse
     * the publication, and install a search service backed by the
     * [FoldedSearch] matcher.
     *
     * The caller owns the returned Publication and must close it.
     */
    suspend fun open(context: Context, file: File): Try<Publication, String> {
        // The application context is used so the parser and retriever don't hold on to an
        // Activity.
        val appContext = context.applicationContext
        // The same NoNetwork client goes to both retriever and parser, so neither can fetch
        // anything remote.
        val httpClient = NoNetwork
        val assetRetriever = AssetRetriever(appContext.contentResolver, httpClient)
        val publicationParser = DefaultPublicationParser(
            context = appContext,
            httpClient = httpClient,
            assetRetriever = assetRetriever,
            pdfFactory = null,
        )
        val publicationOpener = PublicationOpener(publicationParser = publicationParser)

        val asset = when (val retrieved = assetRetriever.retrieve(file.toUrl())) {
            is Try.Success -> retrieved.value
            is Try.Failure -> return Try.failure(retrieved.value.message)
        }

        return when (
            val opened = publicationOpener.open(
                asset = asset,
                allowUserInteraction = false,
                onCreatePublication = {
                    servicesBuilder.searchServiceFactory =
                        StringSearchService.createDefaultFactory(
                            searchAlgorithm = FoldedSearch(),
                            extractorFactory = BlockTextExtractorFactory(),
                        )
                },
            )
        ) {
            is Try.Success -> Try.success(opened.value)
            is Try.Failure -> {
                // No Publication owns the asset when opening fails, so it is closed here; on
                // success it stays open under the returned Publication.
                asset.close()
                Try.failure(opened.value.message)
            }
        }
    }

    /**
     * The reader only ever opens local files. Any request that reaches this
     * client fails instead of going out to the network.
     */
    private object NoNetwork : HttpClient {
        /**
         * Every request fails as Unreachable, whatever it asks for.
         */
        override suspend fun stream(
            request: HttpRequest,
        ): Try<HttpStreamResponse, HttpError> = Try.failure(
            HttpError.Unreachable(
                DebugError("BASTION's reader never uses the network")
            )
        )
    }
}
