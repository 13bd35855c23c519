package com.quamevio.bastion.modules

import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.quamevio.bastion.modules.ModuleData.Failure
import com.quamevio.bastion.modules.ModuleData.Result
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the module-data calls against one verified module.
 *
 * Every call first re-finds the module by package name, checks its standing
 * and the user's access decision, and asks it to describe itself; only then
 * is the actual call made.
 *
 * Two shapes of call:
 * - answered over Binder: profile, list, export, import;
 * - a push through [deliver]: the data_withdrawn notice.
 *
 * Scans, file writes and file opens run on Dispatchers.IO.
 *
 * @param deliver performs the data_withdrawn push and returns whether
 *   the module app accepted it.
 * @param timeoutMs one total cap for a call, export stream included, so a
 *   module that stalls either side cannot hang the caller.
 */
class ModuleDataCalls(
    private val scanner: ModuleScanner,
    private val access: ModuleAccessStore,
    private val connector: ModuleConnector,
    private val deliver: suspend (packageName: String, payload: Bundle) -> Boolean,
    private val timeoutMs: Long = ModuleData.CALL_TIMEOUT_MS,
) {

    /** The module's describe() profile, at the gated access level. */
    suspend fun profile(packageName: String): Result<ModuleData.Profile> {
        val ready = when (val either = ready(packageName)) {
            is Either.Fail -> return either.failed
            is Either.Got -> either.value
        }
        return Result.Ok(ready.profile)
    }

    /** The module's list of shareable items for [purpose]. */
    suspend fun listShareable(
        packageName: String,
        purpose: String = "publish",
    ): Result<List<ModuleData.Item>> {
        val ready = when (val either = ready(packageName)) {
            is Either.Fail -> return either.failed
            is Either.Got -> either.value
        }
        // A null from the connector means no answer within timeoutMs. An answer with no bundle
        // means UNSUPPORTED.
        val answer = connector.call(ready.module.service, timeoutMs) { binder ->
            Answer(binder.listShareableItems(Bundle().apply { putString("purpose", purpose) }))
        } ?: return Result.Failed(Failure.NO_ANSWER)
        val bundle = answer.bundle ?: return Result.Failed(Failure.UNSUPPORTED)
        return try {
            // The framework class loader is set before any nested Bundle is read.
            bundle.classLoader = Bundle::class.java.classLoader
            val wire = bundleList(bundle, "items")?.map { entry ->
                entry.classLoader = Bundle::class.java.classLoader
                Triple(entry.getString("id"), entry.getString("title"), entry.getString("detail"))
            }
            // A missing status is read as 9, never as 0.
            ModuleData.itemsOf(bundle.getInt("status", 9), wire)
        } catch (_: RuntimeException) {
            Result.Failed(Failure.BAD_ANSWER)
        }
    }

    /**
     * Export the given items into [dest]; [dest] is deleted unless the
     * export succeeds.
     */
    suspend fun export(
        packageName: String,
        itemIds: List<String>?,
        dest: File,
    ): Result<ModuleData.Exported> {
        val ready = when (val either = ready(packageName)) {
            is Either.Fail -> return either.failed
            is Either.Got -> either.value
        }
        return withContext(Dispatchers.IO) {
            try {
                exportInto(ready, itemIds, dest)
            } catch (e: CancellationException) {
                dest.delete()
                throw e
            }.also { result ->
                if (result !is Result.Ok) dest.delete()
            }
        }
    }

    private suspend fun exportInto(
        ready: Ready,
        itemIds: List<String>?,
        dest: File,
    ): Result<ModuleData.Exported> {
        // The mkdirs result is not checked. If the directory is still missing, the copy thread's
        // open throws IOException, which ends as LOCAL_IO.
        dest.parentFile?.mkdirs()
        val pipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (e: IOException) {
            return Result.Failed(Failure.LOCAL_IO)
        }
        val readEnd = pipe[0]
        val writeEnd = pipe[1]
        val copied = CompletableDeferred<ModuleData.Copied?>()
        // The stream is wrapped here, not inside the thread, so the timeout path below can close
        // it.
        val reader = ParcelFileDescriptor.AutoCloseInputStream(readEnd)
        // Daemon thread: if the module never closes its end, the pipe read
        // wedges this one copy, not the app.
        thread(isDaemon = true, name = "module-export") {
            copied.complete(
                try {
                    dest.outputStream().use { out -> reader.use { input -> ModuleData.copyCapped(input, out) } }
                } catch (e: IOException) {
                    null
                },
            )
        }
        val started = System.currentTimeMillis()
        val answer = try {
            val payload = Bundle().apply {
                // A null itemIds leaves the key out entirely. An empty list is still sent as an
                // empty list.
                if (itemIds != null) putStringArrayList("itemIds", ArrayList(itemIds))
            }
            connector.call(ready.module.service, timeoutMs) { binder ->
                Answer(binder.exportData(writeEnd, payload))
            }
        } catch (e: CancellationException) {
            runCatching { reader.close() }
            throw e
        } finally {
            // OUR copy of the write end: without this close the reader never
            // sees EOF and the capped copy can stall to its deadline.
            runCatching { writeEnd.close() }
        }
        // Whatever part of timeoutMs the Binder call left is given to the copy, with a 1,000 ms
        // floor. With 30,000 ms and a 29,500 ms call, the copy still gets 1,000 ms; with a 10,000
        // ms call it gets 20,000 ms.
        val budget = (timeoutMs - (System.currentTimeMillis() - started)).coerceAtLeast(1_000L)
        val result = try {
            withTimeoutOrNull(budget) { copied.await() }
        } catch (e: CancellationException) {
            runCatching { reader.close() }
            throw e
        }
        if (result == null) {
            // The copy failed or wedged; closing its stream unblocks the
            // thread so it cannot keep writing into the file.
            runCatching { reader.close() }
            // A missing Binder answer is reported ahead of the local copy failure.
            return Result.Failed(if (answer == null) Failure.NO_ANSWER else Failure.LOCAL_IO)
        }
        // An oversized stream is reported as TOO_LARGE even when the module gave no answer.
        if (result is ModuleData.Copied.TooLarge) return Result.Failed(Failure.TOO_LARGE)
        if (answer == null) return Result.Failed(Failure.NO_ANSWER)
        val bundle = answer.bundle ?: return Result.Failed(Failure.UNSUPPORTED)
        // By here result is neither null nor TooLarge. This cast sits outside the RuntimeException
        // catch below.
        val copiedBytes = (result as ModuleData.Copied.Ok)
        return try {
            bundle.classLoader = Bundle::class.java.classLoader
            val status = bundle.getInt("status", 9)
            if (status != 0) {
                Result.Failed(Failure.MODULE_STATUS, status)
            } else if (copiedBytes.size == 0L) {
                // Nothing was streamed: an OK answer over an empty body is
                // treated as a bad answer.
                Result.Failed(Failure.BAD_ANSWER)
            } else {
                Result.Ok(
                    ModuleData.Exported(
                        file = dest,
                        dataId = copiedBytes.md5,
                        size = copiedBytes.size,
                        schemaVersion = bundle.takeIf { it.containsKey("schemaVersion") }
                            ?.getInt("schemaVersion"),
                        title = bundle.getString("title")?.trim()?.take(200)
                            ?.takeIf(String::isNotEmpty),
                        count = if (bundle.containsKey("count")) {
                            // A negative count is clamped to 0. An absent key stays null, so "not
                            // reported" is kept apart from zero.
                            bundle.getInt("count").coerceAtLeast(0)
                        } else {
                            null
                        },
                        refs = exportedRefs(bundle),
                    ),
                )
            }
        } catch (_: RuntimeException) {
            Result.Failed(Failure.BAD_ANSWER)
        }
    }

    /**
     * Import a file already on disk; it is handed to the module as a
     * read-only descriptor.
     *
     * @param dataId the data id sent along with the file.
     * @param schemaVersion the file's schema version, when known.
     */
    suspend fun import(
        packageName: String,
        file: File,
        mode: String,
        source: ModuleData.Source,
        dataId: String,
        schemaVersion: Int?,
    ): Result<ModuleData.Imported> {
        if (!file.isFile) return Result.Failed(Failure.LOCAL_IO)
        // The limit is 32 MiB (32 × 1024 × 1024 bytes). It is checked before the module is
        // contacted.
        if (file.length() > ModuleData.MAX_BYTES) return Result.Failed(Failure.TOO_LARGE)
        val ready = when (val either = ready(packageName)) {
            is Either.Fail -> return either.failed
            is Either.Got -> either.value
        }
        // A blocking open belongs off the caller's thread.
        val pfd = try {
            // Only IOException is mapped to LOCAL_IO. Any other exception from the open reaches
            // the caller.
            withContext(Dispatchers.IO) {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }
        } catch (e: IOException) {
            return Result.Failed(Failure.LOCAL_IO)
        }
        val answer = try {
            val payload = Bundle().apply {
                putString("importMode", mode)
                putBundle("source", source.toBundle())
                putString("dataId", dataId)
                schemaVersion?.let { putInt("schemaVersion", it) }
            }
            connector.call(ready.module.service, timeoutMs) { binder ->
                Answer(binder.importData(pfd, payload))
            }
        } finally {
            // This closes our descriptor whether the call answered, timed out or threw.
            runCatching { pfd.close() }
        }
        // A null answer means the module did not respond (NO_ANSWER). An answer with a null bundle
        // means UNSUPPORTED.
        val bundle = answer?.bundle
            ?: return Result.Failed(if (answer == null) Failure.NO_ANSWER else Failure.UNSUPPORTED)
        return try {
            bundle.classLoader = Bundle::class.java.classLoader
            ModuleData.importedOf(
                status = bundle.getInt("status", 9),
                result = bundle.getString("result"),
                counts = listOf("added", "changed", "removed", "unchanged", "conflicts")
                    .map { bundle.getInt(it, 0) },
                title = bundle.getString("title"),
                active = bundle.takeIf { it.containsKey("active") }?.getBoolean("active"),
            )
        } catch (_: RuntimeException) {
            Result.Failed(Failure.BAD_ANSWER)
        }
    }

    /**
     * Sends the data_withdrawn notice through [deliver]; Ok only when the
     * module app accepted it.
     */
    suspend fun withdrawn(
        packageName: String,
        source: ModuleData.Source,
        dataId: String,
        at: Long,
    ): Result<Unit> {
        // The push is sent only after the full scan, gate and describe() pass. Until then deliver
        // is never called.
        ready(packageName).let { if (it is Either.Fail) return it.failed }
        val payload = Bundle().apply {
            putString("event", "data_withdrawn")
            putBundle("source", source.toBundle())
            putString("dataId", dataId)
            putLong("at", at)
        }
        return if (deliver(packageName, payload)) {
            Result.Ok(Unit)
        } else {
            Result.Failed(Failure.NO_ANSWER)
        }
    }

    /** Scan + standing/level check + describe(), or the failure that stops the call. */
    private suspend fun ready(packageName: String): Either<Ready> {
        val module = withContext(Dispatchers.IO) {
            // A scanner exception is treated the same as a module that is not installed.
            runCatching { scanner.find(packageName) }.getOrNull()
        }
        // The first gate runs before any Binder call, so the level is not known yet.
        ModuleData.gate(
            standing = module?.standing,
            decided = module != null && access.decided(module),
            level = null,
        )?.let { return Either.Fail(Result.Failed(it)) }
        val found = module!!
        // describe() has its own 5,000 ms cap, separate from timeoutMs, so a full call can run up
        // to that much longer than timeoutMs.
        val answer = connector.call(
            service = found.service,
            timeoutMs = 5_000L,
        ) { binder -> Answer(binder.describe()) }
            ?: return Either.Fail(Result.Failed(Failure.NO_ANSWER))
        val profile = ModuleData.profileOf(found.moduleId, answer.bundle)
            ?: return Either.Fail(Result.Failed(Failure.BAD_ANSWER))
        // The gate runs again with the level the module reported in describe().
        ModuleData.gate(
            standing = found.standing,
            decided = true,
            level = profile.level,
        )?.let { return Either.Fail(Result.Failed(it)) }
        return Either.Got(Ready(found, profile))
    }

    /** References listed in an export answer, at most 1,000 of them. */
    private fun exportedRefs(bundle: Bundle): List<ModuleHostCore.Ref> {
        return try {
            // The list is cut to 1,000 entries before any of them are read.
            bundleList(bundle, "refs")?.take(ModuleData.MAX_EXPORT_REFS)?.map { entry ->
                entry.classLoader = Bundle::class.java.classLoader
                entry.getString("kind") to entry.getString("id")
            }.let { ModuleData.refsOf(it) }
        } catch (_: RuntimeException) {
            // A malformed refs list yields no refs. It does not fail an export that otherwise
            // succeeded.
            emptyList()
        }
    }

    /**
     * Typed ArrayList<Bundle> read. Callers invoke this inside their own
     * RuntimeException catch — an unparcelable peer entry throws here,
     * mid-unparcel, and the boundary swallows it instead of crashing.
     */
    private fun bundleList(bundle: Bundle, key: String): List<Bundle>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelableArrayList(key, Bundle::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelableArrayList<Bundle>(key)
        }

    private class Ready(val module: ModuleScanner.InstalledModule, val profile: ModuleData.Profile)
    private class Answer(val bundle: Bundle?)

    private sealed interface Either<out T> {
        class Got<T>(val value: T) : Either<T>
        class Fail(val failed: Result.Failed) : Either<Nothing>
    }
}
