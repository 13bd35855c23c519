// Stand-in for Readium's org.readium.r2.shared.util.http: the HTTP client surface the reader hands to
// the parser (Bastion's client refuses every request).
package org.readium.r2.shared.util.http

import java.io.InputStream
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try

class HttpRequest(val url: AbsoluteUrl)

class HttpStreamResponse(val body: InputStream)

sealed class HttpError(override val message: String, override val cause: Error?) : Error {
    class Unreachable(cause: Error?) : HttpError("The host could not be reached.", cause)
}

interface HttpClient {
    suspend fun stream(request: HttpRequest): Try<HttpStreamResponse, HttpError>
}
