// Stand-in for Readium's org.readium.r2.shared.util.resource.Resource: bytes of one file inside a
// publication, here an entry of the book's zip.
package org.readium.r2.shared.util.resource

import java.io.IOException
import java.util.zip.ZipFile
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError

interface Resource : AutoCloseable {
    /** The bytes in [range], or all of them. */
    suspend fun read(range: LongRange? = null): Try<ByteArray, ReadError>

    override fun close() {}
}

/** One entry of an open zip file; closing it leaves the zip open. */
internal class ZipEntryResource(private val zip: ZipFile, private val name: String) : Resource {
    override suspend fun read(range: LongRange?): Try<ByteArray, ReadError> = try {
        val entry = zip.getEntry(name) ?: throw IOException("no entry $name")
        val bytes = zip.getInputStream(entry).use { it.readBytes() }
        Try.success(
            if (range == null) bytes
            else bytes.copyOfRange(range.first.coerceIn(0, bytes.size.toLong()).toInt(), (range.last + 1).coerceIn(0, bytes.size.toLong()).toInt()),
        )
    } catch (e: OutOfMemoryError) {
        Try.failure(ReadError.OutOfMemory(ThrowableError(e)))
    } catch (e: Exception) {
        Try.failure(ReadError.Access(ThrowableError(e)))
    }
}
