package com.quamevio.bastion.modules

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.quamevio.bastion.contract.IBastionModule
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.concurrent.thread

/**
 * Reaches into the module service.
 *
 * Two entry points, deliberately simple. Binding is always scoped to a
 * single call: acquire, use, release. Nothing is held open between calls.
 */
class ModuleConnector(
    private val context: Context,
    private val scanner: ModuleScanner,
) {

    /** Why a [describe] or [deliverEvent] call could not reach the module. */
    enum class Failure {
        /** The package is not a known module, or its standing is not allowed. */
        NOT_ALLOWED,

        /** The service is sealed against us, will not bind, or did not answer inside the timeout. */
        NO_ANSWER,

        /** The module answered but named a different `moduleId` than its manifest declared. */
        WRONG_MODULE,

        /** The module answered but the answer was not a shape this build understands. */
        BAD_ANSWER,
    }

    /** The module's self-description, or the reason there isn't one. */
    sealed interface Described {
        data class Ok(val wanted: List<String>) : Described
        data class Failed(val reason: Failure) : Described
    }

    /**
     * Asks [packageName]'s module to describe itself and returns what it
     * wants restored. The shell decides nothing here, [Described.Ok.wanted]
     * is the module's own statement of its needs.
     */
    suspend fun describe(packageName: String, timeoutMs: Long = DESCRIBE_TIMEOUT_MS): Described {
        val module = scanner.find(packageName)
            ?: return Described.Failed(Failure.NOT_ALLOWED)
        // A known module that is not Allowed is refused before any bind, so its service is never
        // started.
        if (module.standing !is ModuleStanding.Allowed) {
            return Described.Failed(Failure.NOT_ALLOWED)
        }
        val answer = call(module.service, timeoutMs) { it.describe() }
            ?: return Described.Failed(Failure.NO_ANSWER)
        return read(manifestId = module.moduleId, answer = answer)
    }

    /**
     * Delivers one host event to [packageName]'s module, the one other way
     * the shell reaches into a module besides [describe].
     *
     * Same lifecycle rules as [describe]: bound only for the duration of
     * this single call. Returns true only when the module took the event.
     */
    suspend fun deliverEvent(
        packageName: String,
        event: Bundle,
        timeoutMs: Long = EVENT_TIMEOUT_MS,
    ): Boolean {
        val module = scanner.find(packageName) ?: return false
        if (module.standing !is ModuleStanding.Allowed) return false
        return call(module.service, timeoutMs) {
            it.onHostEvent(event)
            // onHostEvent's own result is ignored; true marks that it returned without throwing. A
            // throw becomes null, so false.
            true
        } == true
    }

    /**
     * Binds, runs [block], and unbinds when the reply arrives or the
     * deadline passes, whichever is first. Scoped to this one call: no
     * [android.content.ServiceConnection] is kept alive after it returns.
     *
     * [block] runs on a daemon thread this call owns; the deadline bounds
     * waiting for the connection and for [block]'s answer.
     *
     * Returns null when the service will not bind, disconnects early, or
     * does not finish inside [timeoutMs], indistinguishable from a module
     * that ran and chose not to answer.
     */
    internal suspend fun <T> call(
        service: ComponentName,
        timeoutMs: Long,
        block: (IBastionModule) -> T?,
    ): T? {
        val connected = CompletableDeferred<IBinder?>()
        // CompletableDeferred takes only its first completion, so a disconnect after a successful
        // connect cannot null out a binder already handed to await.
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                connected.complete(binder)
            }
            override fun onServiceDisconnected(name: ComponentName) {
                connected.complete(null)
            }
            override fun onBindingDied(name: ComponentName) {
                connected.complete(null)
            }
            override fun onNullBinding(name: ComponentName) {
                connected.complete(null)
            }
        }
        val intent = Intent("com.quamevio.bastion.module.SERVICE")
            .setComponent(service)
        var bound = false
        try {
            // A SecurityException here is the platform's or the module's
            // decision, not ours. either way, no answer.
            bound = try {
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (_: SecurityException) {
                false
            }
            if (!bound) return null
            var result: T? = null
            // One deadline covers both waiting for the connection and waiting for the answer;
            // expiry leaves result null.
            withTimeoutOrNull(timeoutMs) {
                // Null means disconnected, died or null binding before connecting, so there is no
                // answer.
                val binder = connected.await() ?: return@withTimeoutOrNull
                val answer = CompletableDeferred<T?>()
                // The binder call blocks, and withTimeoutOrNull cannot interrupt it, so it runs on
                // its own thread and the deadline only stops the waiting. The thread may outlive
                // this call; its late completion goes to an abandoned deferred. Daemon, so a stuck
                // call never keeps the process from exiting.
                thread(isDaemon = true, name = "module-call") {
                    val value = try {
                        block(IBastionModule.Stub.asInterface(binder))
                    } catch (_: Exception) {
                        null
                    }
                    answer.complete(value)
                }
                result = answer.await()
            }
            return result
        } finally {
            // Runs on every exit, including timeout and coroutine cancellation; runCatching keeps
            // a failed unbind from replacing the result or an exception already in flight.
            runCatching { context.unbindService(connection) }
        }
    }

    companion object {
        const val DESCRIBE_TIMEOUT_MS = 5_000L
        const val EVENT_TIMEOUT_MS = 5_000L

        /**
         * The cap on capabilities the shell will copy out of a description.
         * A module that answers with more is clipped.
         */
        private const val MAX_CAPABILITIES = 32

        /** Builds the result from a received [Bundle]; a bundle that fails to read is a bad answer. */
        private fun read(manifestId: String?, answer: Bundle): Described = try {
            // Unparceling resolves classes only through the framework's loader, not one the module
            // supplies; any read that throws lands in the catch below as BAD_ANSWER.
            answer.classLoader = Bundle::class.java.classLoader
            describedAs(
                manifestId = manifestId,
                status = answer.getInt("status", 9),
                moduleId = answer.getString("moduleId"),
                capabilities = answer.getStringArrayList("capabilities"),
            )
        } catch (_: RuntimeException) {
            Described.Failed(Failure.BAD_ANSWER)
        }

        /**
         * Builds the result from individually copied fields, not the
         * module's own [Bundle]. A non-zero status is a bad answer; the
         * capabilities are de-duplicated and clipped to [MAX_CAPABILITIES].
         */
        fun describedAs(
            manifestId: String?,
            status: Int,
            moduleId: String?,
            capabilities: List<String>?,
        ): Described =
            if (status != 0) {
                Described.Failed(Failure.BAD_ANSWER)
            } else {
                // A module must answer with the moduleId its manifest declares.
                if (manifestId == null || moduleId != manifestId) {
                    Described.Failed(Failure.WRONG_MODULE)
                } else {
                    // Nulls are dropped, duplicates removed keeping first order, and only then
                    // clipped, so duplicates never use up the cap: ["a","a",null,"b"] gives
                    // ["a","b"].
                    Described.Ok((capabilities ?: emptyList())
                        .filterNotNull()
                        .distinct()
                        .take(MAX_CAPABILITIES))
                }
            }
    }
}
