package com.quamevio.bastion.library.pdftext

import android.content.Context
import android.net.Uri
import com.quamevio.bastion.core.diagnostics.Diagnostics
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.library.model.FtsSource
import com.quamevio.bastion.library.pdfsearch.PdfTextSource
import com.quamevio.bastion.library.pdfsearch.PdfTextSources
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reads books' text for search on the device and stores it in the full-text index.
 * One book at a time, in the background.
 *
 * Coverage outcomes:
 *  - a read book is FtsSource.DEVICE_EXTRACTED text in the index;
 *  - a no-text book's md5 is remembered so it is not retried every run;
 *  - an unreadable book (encrypted / corrupt / vanished) is remembered nowhere.
 */
object PdfTextIndexer {

    private const val TAG = "pdftext"

    private const val PREFS = "bastion_prefs"

    /** Set of md5s whose PDFs turned out to carry no text layer (safe to skip on re-runs). */
    const val KEY_NO_TEXT = "pdf_text_no_text_md5s"

    /** Wall-clock ms from which automatic passes index PDFs. */
    const val KEY_AUTO_SINCE = "pdf_text_auto_since"

    data class Progress(val done: Int, val total: Int, val title: String, val userStarted: Boolean)

    /**
     * With SupervisorJob, a failed or cancelled pass does not cancel the scope, so later passes
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Serializes indexing passes: index writes never interleave. */
    internal val lock = Mutex()

    private var job: Job? = null

    private val _progress = MutableStateFlow<Progress?>(null)

    /** Live per-book progress of the running pass; null when idle. */
    val progress: StateFlow<Progress?> = _progress.asStateFlow()

    /**
     * The buffer lets tryEmit succeed without suspending while collectors catch up. With no
     * collector, the summary is not kept.
     */
    private val _finished = MutableSharedFlow<PdfTextRules.Summary>(extraBufferCapacity = 4)

    /** Emits a summary after every user-started pass, including the empty one. */
    val finished: SharedFlow<PdfTextRules.Summary> = _finished.asSharedFlow()

    /** Whether this device has the extraction framework this build path needs. */
    val supported: Boolean get() = PdfTextSources.isSupported

    /**
     * Marks "now" as the first launch the automatic pass covers, once. PDFs on the device
     * before this moment are left alone until a user-started pass runs.
     */
    fun noteInstalled(context: Context) {
        val prefs = prefs(context)
        if (!prefs.contains(KEY_AUTO_SINCE)) {
            prefs.edit().putLong(KEY_AUTO_SINCE, System.currentTimeMillis()).apply()
        }
    }

    /** Automatic pass: index since-install PDFs not yet indexed or known no-text. */
    fun requestAuto(context: Context) {
        if (!supported) return
        val app = context.applicationContext
        // If noteInstalled never ran, the since-time is Long.MAX_VALUE, later than any real
        // timestamp.
        launch(app, userStarted = false, autoSince = prefs(app).getLong(KEY_AUTO_SINCE, Long.MAX_VALUE))
    }

    /**
     * For the explainer: how many PDFs a user-started pass would process, and how many
     * PDFs without text are already known to have no text layer.
     */
    suspend fun countForUser(context: Context): Pair<Int, Int> {
        val app = context.applicationContext
        val knownNoText = noTextMd5s(app)
        val pdfs = dao(app).pdfsWithoutText()
        val missing = PdfTextRules.candidates(pdfs, knownNoText, autoSince = null).size
        // These are PDFs still without text whose md5 is already known to have no text layer.
        val legacy = pdfs.count { it.md5 in knownNoText }
        return missing to legacy
    }

    /** User-started pass: every missing PDF, regardless of install date. */
    fun startForUser(context: Context) {
        if (!supported) return
        launch(context.applicationContext, userStarted = true, autoSince = null)
    }

    /** Cancels the running pass; books already read stay indexed. */
    fun cancel() {
        job?.cancel()
    }

    /** Cancels any running pass, then drops the device-extracted text this indexer stored. */
    suspend fun removeExtracted(context: Context): Int {
        val app = context.applicationContext
        cancel()
        // Taking the pass lock waits for a cancelled pass to finish its last write.
        val ids = lock.withLock {
            dao(app).extractedTextIds().also { found -> found.forEach { dao(app).removeExtractedText(it) } }
        }
        Diagnostics.event(TAG, "removed extracted text books=${ids.size}")
        return ids.size
    }

    /** How many books currently hold a device-extracted read. */
    suspend fun extractedCount(context: Context): Int =
        dao(context.applicationContext).extractedTextIds().size

    /**
     * An automatic request never disturbs a running pass. A user request is dropped only when the
     * running pass is already user-started.
     */
    private fun launch(app: Context, userStarted: Boolean, autoSince: Long?) {
        val running = job
        if (running?.isActive == true) {
            if (!userStarted) return // an automatic pass is already covering the queue
            if (_progress.value?.userStarted == true) return // already fully user-covered
        }
        job = scope.launch {
            // A user-started pass replaces a running automatic one. Joining first lets the old
            // pass release the lock, so the new pass starts right after it ends.
            if (running != null && userStarted) {
                running.cancel()
                running.join() // wait for the previous pass to end before taking the lock
            }
            lock.withLock { run(app, userStarted, autoSince) }
        }
    }

    private enum class Outcome { SEARCHABLE, NO_TEXT, UNREADABLE }

    private suspend fun run(app: Context, userStarted: Boolean, autoSince: Long?) {
        val dao = dao(app)
        // Copied because the set read from preferences must not be modified in place.
        val noText = noTextMd5s(app).toMutableSet()
        val triedIds = HashSet<String>() // one verdict per book per run — no retry loops
        var batch = runNext(dao, noText, autoSince, triedIds)
        if (batch.isEmpty()) {
            // A user-started pass always gets a summary, even when there is nothing to do.
            if (userStarted) _finished.tryEmit(PdfTextRules.Summary(0, 0, 0, cancelled = false))
            return // idle passes stay silent in the log
        }
        var searchable = 0
        var noTextCount = 0
        var unreadable = 0
        var processed = 0
        try {
            while (batch.isNotEmpty()) {
                for ((index, doc) in batch.withIndex()) {
                    // Cancellation is checked between books. A read already under way runs until
                    // readOne returns.
                    currentCoroutineContext().ensureActive()
                    triedIds += doc.id
                    // Total is what is done plus what is left of this batch. With processed = 3, a
                    // batch of 5 and index 2, this shows 3 of 6. The total can grow when a later
                    // batch is fetched.
                    _progress.value = Progress(processed, processed + batch.size - index, doc.title, userStarted)
                    when (readAndIndex(app, dao, doc, noText)) {
                        Outcome.SEARCHABLE -> searchable++
                        Outcome.NO_TEXT -> noTextCount++
                        Outcome.UNREADABLE -> unreadable++
                    }
                    processed++
                }
                // Re-querying picks up books added during the pass. Unreadable books are
                // remembered nowhere, so without triedIds they would come back in every batch and
                // the loop would never end.
                batch = runNext(dao, noText, autoSince, triedIds)
            }
        } catch (cancel: CancellationException) {
            // A cancelled user pass still reports the counts reached so far. The rethrow keeps the
            // coroutine cancelled.
            if (userStarted) _finished.tryEmit(
                PdfTextRules.Summary(searchable, noTextCount, unreadable, cancelled = true),
            )
            _progress.value = null
            throw cancel
        } catch (t: Throwable) {
            _progress.value = null
            throw t
        }
        _progress.value = null
        if (userStarted) _finished.tryEmit(
            PdfTextRules.Summary(searchable, noTextCount, unreadable, cancelled = false),
        )
    }

    private suspend fun runNext(
        dao: DocumentDao,
        noText: Set<String>,
        autoSince: Long?,
        triedIds: HashSet<String>,
    ): List<DocumentEntity> {
        val all = dao.pdfsWithoutText()
        return PdfTextRules.candidates(all, noText, autoSince).filter { it.id !in triedIds }
    }

    private suspend fun readAndIndex(
        app: Context,
        dao: DocumentDao,
        doc: DocumentEntity,
        noText: MutableSet<String>,
    ): Outcome {
        val started = System.currentTimeMillis()
        return when (val read = readOne(app, doc)) {
            is PdfTextRules.Read.Text -> {
                dao.backfillFts(doc.id, read.text, FtsSource.DEVICE_EXTRACTED)
                Diagnostics.event(
                    TAG,
                    "read pages=${read.pages} chars=${read.text.length} cut=${read.cut} ms=${System.currentTimeMillis() - started}",
                )
                Outcome.SEARCHABLE
            }
            PdfTextRules.Read.NoText -> {
                // The no-text set is saved per book, so a later cancel or failure does not lose
                // verdicts already reached.
                noText.add(doc.md5)
                saveNoText(app, noText)
                Diagnostics.event(TAG, "no text ms=${System.currentTimeMillis() - started}")
                Outcome.NO_TEXT
            }
            null -> {
                Diagnostics.event(TAG, "unreadable")
                Outcome.UNREADABLE
            }
        }
    }

    private suspend fun readOne(app: Context, doc: DocumentEntity): PdfTextRules.Read? {
        val source = open(app, doc) ?: return null
        return try {
            PdfTextRules.read(source)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (t: Exception) {
            null // encrypted/corrupt/extractor failure
        } finally {
            // The source is closed on every path, including cancellation.
            source.close()
        }
    }

    /** Opens the book's file: library files directly, referenced files through the SAF descriptor. */
    private fun open(app: Context, doc: DocumentEntity): PdfTextSource? {
        if (doc.storageMode == "REFERENCED") {
            val uri = doc.sourceUri ?: return null
            val pfd = try {
                app.contentResolver.openFileDescriptor(Uri.parse(uri), "r")
            } catch (_: Exception) {
                null // permission revoked, file removed
            } ?: return null
            return PdfTextSources.open(pfd)
        }
        // A missing library file counts as UNREADABLE and is tried again on a later pass.
        val file = File(doc.filePath).takeIf { it.isFile } ?: return null
        return PdfTextSources.open(file)
    }

    private fun prefs(app: Context) = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun dao(app: Context): DocumentDao = BastionDatabase.getInstance(app).documentDao()

    private fun noTextMd5s(app: Context): Set<String> =
        prefs(app).getStringSet(KEY_NO_TEXT, emptySet()) ?: emptySet()

    private fun saveNoText(app: Context, md5s: Set<String>) {
        // The copy is stored instead of the passed set, since the set from getStringSet must not
        // be modified in place.
        prefs(app).edit().putStringSet(KEY_NO_TEXT, HashSet(md5s)).apply()
    }
}
