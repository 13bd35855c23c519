// Stand-in for Readium's org.readium.r2.shared.util.asset: finds a local file and opens it as an
// asset (a zip container for an EPUB).
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import java.io.File
import java.util.zip.ZipFile
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpClient

/** An opened book file. */
class Asset internal constructor(val file: File, internal val zip: ZipFile) : AutoCloseable {
    override fun close() {
        runCatching { zip.close() }
    }
}

class AssetRetriever(
    @Suppress("unused") private val contentResolver: ContentResolver,
    @Suppress("unused") private val httpClient: HttpClient,
) {
    sealed class RetrieveUrlError(override val message: String, override val cause: Error?) : Error {
        class SchemeNotSupported(url: AbsoluteUrl) : RetrieveUrlError("Cannot open ${url.scheme} URLs.", null)
        class Reading(cause: Error) : RetrieveUrlError("The file could not be read.", cause)
        class FormatNotSupported(cause: Error) : RetrieveUrlError("This file is not in a format the reader opens.", cause)
    }

    /** Opens the local file at [url]. Only file:// URLs are served: nothing is fetched. */
    suspend fun retrieve(url: AbsoluteUrl): Try<Asset, RetrieveUrlError> {
        val file = url.toFile() ?: return Try.failure(RetrieveUrlError.SchemeNotSupported(url))
        if (!file.isFile) return Try.failure(RetrieveUrlError.Reading(DebugError("No file at $file")))
        return try {
            Try.success(Asset(file, ZipFile(file)))
        } catch (e: Exception) {
            Try.failure(RetrieveUrlError.FormatNotSupported(ThrowableError(e)))
        }
    }
}
