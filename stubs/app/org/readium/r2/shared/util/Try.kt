// Stand-in for Readium's org.readium.r2.shared.util (Try, Error, DebugError): Readium is not served
// on Maven Central, so the members Bastion calls are written here.
package org.readium.r2.shared.util

/** A failure with a message and, maybe, the failure that caused it. */
interface Error {
    val message: String
    val cause: Error?
}

/** A failure made for a log line. */
class DebugError(override val message: String, override val cause: Error? = null) : Error

/** A failure that wraps a [Throwable]. */
class ThrowableError<E : Throwable>(val throwable: E) : Error {
    override val message: String get() = throwable.message ?: throwable.toString()
    override val cause: Error? get() = null
}

/** Either a value or a failure. */
sealed class Try<out S, out F> {
    class Success<out S, out F>(val value: S) : Try<S, F>()
    class Failure<out S, out F>(val value: F) : Try<S, F>()

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    fun getOrNull(): S? = (this as? Success)?.value
    fun failureOrNull(): F? = (this as? Failure)?.value

    inline fun <R> map(transform: (S) -> R): Try<R, F> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> Failure(value)
    }

    companion object {
        fun <S> success(value: S): Try<S, Nothing> = Success(value)
        fun <F> failure(value: F): Try<Nothing, F> = Failure(value)
    }
}

/** The value, or what [onFailure] gives for the failure. */
inline fun <R, S : R, F> Try<S, F>.getOrElse(onFailure: (F) -> R): R = when (this) {
    is Try.Success -> value
    is Try.Failure -> onFailure(value)
}
