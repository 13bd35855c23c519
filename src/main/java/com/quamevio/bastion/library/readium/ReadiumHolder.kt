package com.quamevio.bastion.library.readium

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.library.convert.TxtToEpub
import com.quamevio.bastion.library.mobi.MobiToEpub
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.services.positionsByReadingOrder
import org.readium.r2.shared.util.Try

/**
 * Owns the lifetime of one open Readium publication, holding the
 * [ReadiumBook] across activity recreation.
 *
 * Keyed by file: reopening the same file (a configuration change) is a no-op.
 * Opening a different file closes the previous publication first.
 */
class ReadiumHolder(app: Application) : AndroidViewModel(app) {

    /** Survives rotation. */
    var opening: ReadiumOpening by mutableStateOf(ReadiumOpening.Opening())
        private set

    /**
     * Together with scope, this marks what is open. Both are null when nothing is open.
     */
    private var file: File? = null
    private var scope: CoroutineScope? = null

    fun open(file: File, docId: String) {
        // Same file and a publication still open — a configuration change.
        if (this.file == file && scope != null) return
        // close() resets file to null, so the new file is stored only after it.
        close()
        this.file = file

        val app: Context = getApplication()
        // The book receives this scope, so its jobs end when close() cancels it. SupervisorJob
        // keeps one failed child from cancelling the others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        this.scope = scope
        opening = ReadiumOpening.Opening()

        scope.launch {
            // MOBI and TXT books are converted to an EPUB written to the app's
            // cache directory, so only the first open does the conversion.
            // Readium has no TXT support, so a .txt is wrapped into an EPUB and
            // then handed to the reader like any EPUB. A book that cannot be
            // converted opens nothing rather than crash. The "laying out" flag
            // flips only when no cached conversion exists yet, so an instant
            // open never flashes the notice.
            val mobi = file.extension.equals("mobi", ignoreCase = true) ||
                file.extension.equals("prc", ignoreCase = true)
            val txt = file.extension.equals("txt", ignoreCase = true) ||
                file.extension.equals("text", ignoreCase = true)
            // The title passed here must match the one passed to convert, or the cache check and
            // the conversion name different files.
            val firstCache = withContext(Dispatchers.IO) {
                (mobi && !MobiToEpub.written(file, app.cacheDir).isFile) ||
                    (txt && !TxtToEpub.written(file, app.cacheDir, titleOf(app, docId, file)).isFile)
            }
            // This stays false when the conversion is already cached, so the "laying out" notice
            // is not shown.
            if (firstCache) opening = ReadiumOpening.Opening(true)
            var release: (() -> Unit)? = null
            val next = try { withContext(Dispatchers.IO) {
                var notice: String? = null
                val toOpen = when {
                    mobi ->
                        MobiToEpub.convert(file, app.cacheDir)
                            ?: return@withContext ReadiumOpening.Failed(
                                "This MOBI book could not be laid out.",
                            )
                    txt ->
                        TxtToEpub.convert(file, app.cacheDir, titleOf(app, docId, file))
                            ?.let {
                                if (it.foundChapters) {
                                    notice = "Generated contents — best effort. Made by BASTION " +
                                        "from the chapter headings it found in this text file; a " +
                                        "chapter may be missing or a line taken for one."
                                }
                                it.epub
                            }
                            ?: return@withContext ReadiumOpening.Failed(
                                "This text file could not be laid out.",
                            )
                    else -> file
                }
                when (val result = ReadiumBooks.open(app, toOpen)) {
                    is Try.Failure -> ReadiumOpening.Failed(result.value)
                    is Try.Success -> {
                        val publication = result.value
                        release = { publication.close() }
                        // Positions from every reading-order resource are joined into one list, in
                        // reading order.
                        val positions = publication.positionsByReadingOrder().flatten()
                        val preferences = app.getSharedPreferences(
                            "bastion_prefs",
                            Context.MODE_PRIVATE,
                        )
                        val book = ReadiumBook(
                            publication = publication,
                            positions = positions,
                            prefs = preferences,
                            docId = docId,
                            scope = scope,
                            context = app,
                            contentsNote = notice,
                        )
                        // prepare() runs here on the IO dispatcher, before the book is exposed as
                        // Open.
                        book.prepare()
                        ReadiumOpening.Open(book)
                    }
                }
            } } catch (e: Throwable) {
                // A publication opened here but never published is closed before rethrowing.
                release?.invoke()
                throw e
            }
            // If close() cancelled the scope meanwhile, withContext throws CancellationException
            // on return, so a stale result is never published.
            opening = next
        }
    }

    /** Current title for [docId], to name the cached conversion output. Fail-soft:
     *  an unreadable catalogue or a blank title falls back to the file's own name. */
    private suspend fun titleOf(context: Context, docId: String, file: File): String =
        runCatching { BastionDatabase.getInstance(context).documentDao().getById(docId)?.title }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension

    /** Close the current publication and stop its read-aloud, then cancel its scope. */
    fun close() {
        (opening as? ReadiumOpening.Open)?.book?.let {
            // Read-aloud is stopped before the publication is closed.
            it.readAloud.stop()
            it.publication.close()
            // Clear the shared factory only if it still belongs to this book.
            if (ReadiumSession.factory === it.fragmentFactory) {
                ReadiumSession.factory = null
            }
        }
        // This also cancels an open still in flight for the previous file.
        scope?.cancel()
        scope = null
        file = null
        // Resetting to Opening stops a later close() from closing the same book twice.
        opening = ReadiumOpening.Opening()
    }

    /**
     * The ViewModel is gone for good here, so the publication is released.
     */
    override fun onCleared() {
        close()
    }
}
