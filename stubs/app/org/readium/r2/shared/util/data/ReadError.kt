// Stand-in for Readium's org.readium.r2.shared.util.data (ReadError, DecodeError, decodeString).
package org.readium.r2.shared.util.data

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try

/** Reading a resource failed. */
sealed class ReadError(override val message: String, override val cause: Error? = null) : Error {
    /**
     * Readium's ReadError also has Decoding and UnsupportedOperation cases; only these two exist
     * in this stub.
     */
    class Access(cause: Error) : ReadError("The resource could not be read.", cause)
    class OutOfMemory(override val cause: ThrowableError<OutOfMemoryError>) :
        ReadError("There is not enough memory to read the resource.", cause)
}

/** Decoding bytes failed. */
sealed class DecodeError(override val message: String, override val cause: Error?) : Error {
    class OutOfMemory(override val cause: ThrowableError<OutOfMemoryError>) :
        DecodeError("There is not enough memory to decode the resource.", cause)
    class Decoding(cause: Error?) : DecodeError("The resource could not be decoded.", cause)
}

/** These bytes as text: UTF-8 (a byte order mark picks UTF-16), failing on malformed input. */
fun ByteArray.decodeString(): Try<String, DecodeError> = try {
    val charset = when {
        size >= 2 && this[0] == 0xFE.toByte() && this[1] == 0xFF.toByte() -> Charsets.UTF_16BE
        size >= 2 && this[0] == 0xFF.toByte() && this[1] == 0xFE.toByte() -> Charsets.UTF_16LE
        else -> Charsets.UTF_8
    }
    val text = charset.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(this)).toString()
    Try.success(text.removePrefix("\uFEFF"))
} catch (e: OutOfMemoryError) {
    Try.failure(DecodeError.OutOfMemory(ThrowableError(e)))
} catch (e: CharacterCodingException) {
    Try.failure(DecodeError.Decoding(ThrowableError(e)))
}
