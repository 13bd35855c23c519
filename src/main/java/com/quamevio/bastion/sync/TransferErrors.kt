package com.quamevio.bastion.sync

import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.UnknownHostException

/**
 * Words transport failures for the user and names them for the
 * diagnostics log.
 */
object TransferErrors {

    // The words, per failure mode.
    const val UNREACHABLE =
        "Could not reach the server — check the address and your connection"
    const val SLOW =
        "The server is taking too long to answer; the upload continues at the next sync."
    const val DROPPED =
        "The connection dropped; the upload continues at the next sync."
    const val SLOW_DOWNLOAD =
        "The server is taking too long to answer; the download continues at the next sync."
    const val DROPPED_DOWNLOAD =
        "The connection dropped; the download continues at the next sync."
    const val SLOW_REQUEST =
        "The server is taking too long to answer; try again at the next sync."
    const val DROPPED_REQUEST =
        "The connection dropped; try again at the next sync."

    /** The words a failure resolves to, per transfer side. */
    enum class Kind(val slow: String, val dropped: String) {
        UPLOAD(SLOW, DROPPED),
        DOWNLOAD(SLOW_DOWNLOAD, DROPPED_DOWNLOAD),
        REQUEST(SLOW_REQUEST, DROPPED_REQUEST),
        MAPCHECK(SLOW_REQUEST, DROPPED_REQUEST),
    }

    /** The phase a transfer failed in. */
    enum class Phase { CONNECT, SEND, ANSWER }

    /**
     * Names the failure for the phase it died in, worded per [kind].
     * Host, connect and routing failures always count as unreachable.
     */
    fun of(e: IOException, phase: Phase, kind: Kind = Kind.UPLOAD): IOException {
        // Named failures pass through as they are, so a failure already worded by an inner stream
        // is not wrapped a second time.
        if (e is ServerUnreachableException || e is ServerSlowException ||
            e is ConnectionDroppedException)
        {
            // Already named: passed through unchanged.
            return e
        }
        return when {
            // Exception type is checked before phase, so a host or routing failure is unreachable
            // even during send or answer.
            e is UnknownHostException || e is ConnectException ||
                e is NoRouteToHostException || e is PortUnreachableException ->
                ServerUnreachableException(e)
            phase == Phase.CONNECT ->
                // No connection was ever opened.
                ServerUnreachableException(e)
            // Only a timeout while awaiting the answer counts as slow; a timeout while sending is
            // worded as dropped.
            phase == Phase.ANSWER && e is InterruptedIOException ->
                ServerSlowException(e, kind.slow)
            else ->
                ConnectionDroppedException(e, kind.dropped)
        }
    }

    /**
     * The short outcome a failure becomes in the diagnostics log, named
     * after the underlying exception class (plus a truncated message for
     * anything not otherwise classified).
     */
    fun outcome(e: Throwable): String {
        val unreachable = e is ServerUnreachableException
        val named = unreachable || e is ServerSlowException ||
            e is ConnectionDroppedException
        // Logs the original exception's class, not the wrapper's; a named failure with no cause
        // logs itself.
        val cause = if (named) e.cause ?: e else e
        val simple = cause.javaClass.simpleName
        return when {
            // ConnectException is a SocketException, so this test must stay ahead of the reset
            // case.
            unreachable || cause is UnknownHostException || cause is ConnectException ||
                cause is NoRouteToHostException -> "unreachable $simple"
            // SocketTimeoutException is an InterruptedIOException, so it logs as timeout before it
            // can reach the reset case.
            cause is InterruptedIOException -> "timeout $simple"
            cause is SocketException -> "reset $simple"
            else -> "other $simple: ${cause.message.orEmpty().take(80)}"
        }
    }

    /** Input stream that words every read failure as an answer-phase failure of [kind]. */
    class WordedInput(input: InputStream, private val kind: Kind) : FilterInputStream(input) {
        /**
         * The array read(b) of FilterInputStream calls this three-argument read, so it is worded
         * too.
         */
        override fun read(): Int = worded { super.read() }
        override fun read(b: ByteArray, off: Int, len: Int): Int = worded { super.read(b, off, len) }
        override fun skip(n: Long): Long = worded { super.skip(n) }
        private inline fun <T> worded(block: () -> T): T =
            try { block() } catch (e: IOException) { throw of(e, Phase.ANSWER, kind) }
    }

    /** Output stream that words every write failure as a send-phase failure of [kind]. */
    class WordedOutput(output: OutputStream, private val kind: Kind) : FilterOutputStream(output) {
        /**
         * Writes go straight to out, because the inherited array write would push the bytes
         * through one at a time.
         */
        override fun write(b: Int) = worded { out.write(b) }
        override fun write(b: ByteArray, off: Int, len: Int) = worded { out.write(b, off, len) }
        override fun flush() = worded { out.flush() }
        /**
         * Close is worded too, since it can flush pending bytes and fail.
         */
        override fun close() = worded { out.close() }
        private inline fun worded(block: () -> Unit) =
            try { block() } catch (e: IOException) { throw of(e, Phase.SEND, kind) }
    }
}
