package com.quamevio.bastion.library.pdfsearch

import com.google.re2j.Pattern
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/**
 * Keeps one in-document search per open book. It finds the pages that contain a query, lists the
 * matches in reading order, and lets you move between them.
 *
 * The controller does **not** create the PDF source itself. Instead it asks the host (the reader) for
 * one through [openSource] the first time a search or text check needs it, and keeps it until [close]
 * or [dispose] releases it. A text check made while the overlay is closed releases it again right away.
 * Only one query per book is kept: a fresher one cancels the last *and* any check still sampling for
 * text.
 *
 * Text checks, searches and releases all run on [dispatcher], one after another: each new job cancels
 * the previous one and waits for it to finish before it starts.
 *
 * Results are inserted **per page** as each page is scanned, through [PdfSearchRules.insertPage].
 *
 * The reader applies the jump through [onJump]; [next]/[previous] step the current match and report
 * its page.
 */
class PdfSearchController(
    private val scope: CoroutineScope,
    // Opens the text source once a search or text check needs it; null means no source is available.
    private val openSource: suspend () -> PdfTextSource?,
    // Asks the reader to show the page of the current match.
    private val onJump: (Int) -> Unit,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val typingPauseMs: Long = PdfSearchRules.TYPING_PAUSE_MS,
    // The whole-book budget of pages sampled for a text layer (see [sampleForText]).
    private val noTextBudget: Int = PdfSearchRules.NO_TEXT_PAGE_BUDGET,
    // Whether a freshly opened search starts in pattern mode. Read when the search opens.
    private val rememberedPattern: () -> Boolean = { false },
) {
    private val _state = MutableStateFlow(PdfSearchState())

    val state: StateFlow<PdfSearchState> = _state.asStateFlow()

    // The text source, opened on first use and shared by every search until it is released. Guarded by
    // [sourceLock], so page reads never overlap.
    private var source: PdfTextSource? = null
    private val sourceLock = Mutex()

    // Set the first time this book produces its text-layer verdict, so later searches skip sampling
    // for it. Null = not yet learnt, so the first search still discovers it. Kept out of
    // [PdfSearchState] so the verdict survives close. @Volatile so the open/start paths can read it
    // from the caller's thread.
    @Volatile
    private var bookHasText: Boolean? = null

    // The book's verdict as a stream, so the UI can observe it. Learnt at most once per book and never
    // unlearnt.
    private val _hasText = MutableStateFlow<Boolean?>(null)

    // Null = not yet learnt.
    val hasText: StateFlow<Boolean?> = _hasText.asStateFlow()

    // The current chain of work. Incoming work cancels it and waits for it to finish, so only the newest
    // actually runs.
    private var job: Job? = null

    // Bumped whenever a search starts and on close; updates from an older generation are dropped.
    @Volatile
    private var generation = 0

    /** Open the search overlay. A fresh open takes its mode from [rememberedPattern]; an overlay that is
     *  already open keeps its mode. */
    fun open() {
        _state.update {
            it.copy(
                open = true,
                // Surface what the book is already known to lack the moment the overlay opens, not only
                // once the next search spins up.
                noText = bookHasText == false,
                pattern = if (it.open) it.pattern else rememberedPattern(),
            )
        }
    }

    /** Open the overlay and search for [query] right away, as a plain text search. */
    fun openWith(query: String, fromPage: Int) {
        open()
        // open() may have restored pattern mode from rememberedPattern; a query handed in from
        // outside is always searched as plain text.
        _state.update { it.copy(pattern = false) }
        beginSearch(query, fromPage, pause = 0L)
    }

    /** Switch between text and pattern search; the current query is searched again under the new mode. */
    fun setPattern(on: Boolean, fromPage: Int) {
        _state.update { it.copy(pattern = on) }
        beginSearch(_state.value.query, fromPage, pause = 0L)
    }

    /**
     * Learn whether this book has a text layer without running a search. Does nothing once the answer
     * is known. If the overlay is not open when the check finishes, the source opened for it is released
     * again.
     */
    fun checkText(fromPage: Int) {
        // The verdict is never reset, so once known, later calls start no job at all.
        // A running search samples for text itself, so a check then would only cancel it.
        if (bookHasText != null || _state.value.running) return
        chain {
            val opened = sourceLock.withLock { source ?: openSource().also { source = it } }
            if (opened == null) return@chain
            val found = sampleForText(opened, fromPage, opened.pageCount)
            learnt(found)
            if (!found) {
                _state.update {
                    if (it.open) it.copy(pageCount = opened.pageCount, noText = true) else it
                }
            }
            // An open overlay keeps the source for the searches to come. Otherwise the source
            // opened only for this check is released.
            if (_state.value.open) return@chain
            sourceLock.withLock { source?.close(); source = null }
        }
    }

    private fun learnt(found: Boolean) {
        bookHasText = found
        _hasText.value = found
    }

    /** Dismiss the overlay, drop any running search and release the text source. */
    fun close() {
        // Bumping the generation makes any search still running drop its remaining updates against
        // the reset state.
        generation++
        _state.value = PdfSearchState()
        // Chained like other work, so the release waits for the running search to stop before
        // closing the source.
        chain { sourceLock.withLock { source?.close(); source = null } }
    }

    // Typing waits typingPauseMs before searching, while submit, openWith and setPattern search at
    // once.
    fun setQuery(raw: String, fromPage: Int) = beginSearch(raw, fromPage, pause = typingPauseMs)

    fun submit(fromPage: Int) = beginSearch(_state.value.query, fromPage, pause = 0L)

    fun next() = move(PdfSearchRules.next(_state.value.current, _state.value.matches.size))

    fun previous() = move(PdfSearchRules.previous(_state.value.current, _state.value.matches.size))

    /**
     * Cancel the in-flight work and release the source once that work has finished. The release runs on
     * [cleanupScope] and is not cancellable, so it still happens when the controller's own scope is gone.
     */
    fun dispose(cleanupScope: CoroutineScope) {
        val last = job
        last?.cancel()
        // NonCancellable lets the join and release finish even if cleanupScope is cancelled. The
        // dispatcher keeps the close on the same dispatcher as page reads.
        cleanupScope.launch(dispatcher + NonCancellable) {
            last?.join()
            sourceLock.withLock { source?.close(); source = null }
        }
    }

    private fun move(to: Int) {
        // An index of -1 or past the end, as with no matches, leaves the state and the page
        // unchanged.
        val match = _state.value.matches.getOrNull(to) ?: return
        _state.update { it.copy(current = to) }
        onJump(match.page)
    }

    private fun beginSearch(raw: String, fromPage: Int, pause: Long) {
        val query = PdfSearchRules.normalizeQuery(raw)
        // Taking a new generation before the state is cleared means any update still queued by an
        // older search is dropped by updateIf.
        val gen = ++generation
        val pattern =
            if (query != null && _state.value.pattern) SearchPattern.compile(query) else null
        val malformed = query != null && _state.value.pattern && pattern == null

        // Clear the old results right away so we stop showing stale or contradictory results.
        _state.update {
            it.copy(
                open = true,
                query = raw,
                matches = emptyList(),
                current = -1,
                // A malformed pattern will never search, so it must not put up a spinner that outlives the
                // debounce — that would hold "0/0" on screen while the mistake is being typed.
                running = query != null && !malformed,
                searched = 0,
                noText = false,
                failed = false,
                problem = if (malformed) SearchPattern.Problem.INVALID else null,
            )
        }

        chain {
            // An empty query still goes through chain, so it cancels the previous search. Its
            // state has already been cleared with loading false.
            if (query == null) return@chain
            if (malformed) return@chain
            // Debounce: wait a beat before running; a newer job cancels this one during the wait.
            if (pause > 0) delay(pause)
            run(query, pattern, fromPage, gen)
        }
    }

    /**
     * Hang [block] on the chain: the previous job is cancelled and joined before [block] starts, so a
     * burst of requests collapses to the newest one doing real work.
     */
    private fun chain(block: suspend () -> Unit) {
        val previous = job
        job = scope.launch(dispatcher) {
            // The predecessor is cancelled and joined first, so two jobs never use the source at
            // once and a stale search cannot write after a newer one starts.
            previous?.cancelAndJoin()
            block()
        }
    }

    /** Apply [change] to the state unless its generation has since been superseded. */
    private inline fun updateIf(gen: Int, change: (PdfSearchState) -> PdfSearchState) =
        _state.update { cur -> if (gen == generation) change(cur) else cur }

    private suspend fun run(query: String, pattern: Pattern?, onDocPage: Int, gen: Int) {
        // Reuse the source this book's searches share, opening it only if none is held yet. Taking it
        // under the lock also waits for a page read the cancelled predecessor was still finishing.
        val opened = sourceLock.withLock { source ?: openSource()?.also { source = it } }
        if (opened == null) {
            updateIf(gen) {
                it.copy(
                    running = false,
                    failed = true,
                )
            }
            return
        }
        // From here the local reference is used, not the field, so later page reads keep the
        // source this search opened.
        val source: PdfTextSource = opened

        val totalPages = source.pageCount
        updateIf(gen) { it.copy(pageCount = totalPages) }

        // Sample for a text layer only while the book's verdict is unknown; close keeps the verdict.
        if (bookHasText == null) {
            // The verdict is stored once per book; close does not reset it, so later searches skip
            // sampling.
            learnt(sampleForText(source, onDocPage, totalPages))
        }

        if (bookHasText == false) {
            updateIf(gen) {
                it.copy(
                    running = false,
                    noText = true,
                )
            }
            return
        }

        // Walk the pages in the order [PdfSearchRules.scanOrder] gives from the current page.
        // [found] counts the matches collected so far; a pattern search stops at PATTERN_MATCH_CAP,
        // since a pattern like "." matches nearly everything.
        var found = 0

        var scanned = 0
        for (pageIndex in PdfSearchRules.scanOrder(onDocPage, totalPages)) {
            // ensureActive, not coroutineContext[Job]?.isActive: checking the flag never throws, so the
            // coroutine would spin through the cancellation instead of leaving.
            coroutineContext.ensureActive()
            // The cap is tested before the next page is read. Reaching it stops the scan but still
            // goes through the final update below, which clears loading.
            if (pattern != null && found >= PATTERN_MATCH_CAP) {
                updateIf(gen) { it.copy(problem = SearchPattern.Problem.TOO_MANY) }
                break
            }
            // Counts the pages finished before this one; the page being read is not yet included.
            updateIf(gen) { it.copy(searched = scanned) }
            // Page reads are serialized through [sourceLock]; a page that fails to read has no matches.
            val pageMatches =
                sourceLock.withLock {
                    try {
                        if (pattern != null) {
                            // The matcher gets only the room left under the cap. For example, with
                            // 9,990 matches collected it may return at most 10 more.
                            source.searchPattern(pageIndex, pattern, PATTERN_MATCH_CAP - found)
                        } else {
                            source.searchPage(pageIndex, query)
                        }
                    } catch (_: Exception) {
                        // A page that throws contributes no matches, and the scan goes on with the
                        // next page.
                        emptyList()
                    }
                }
            found += pageMatches.size
            // Checked again after the page read so that a search cancelled during the read adds
            // none of that page's matches.
            coroutineContext.ensureActive()

            scanned++
            if (pageMatches.isNotEmpty()) {
                var jumpTo: Int? = null
                // jumpTo is set inside the update lambda, which may run more than once. The value
                // from the last run is the one used.
                _state.update { cur ->
                    if (gen != generation) return@update cur
                    val (matches, current, firstOnPage) =
                        PdfSearchRules.insertPage(cur.matches, cur.current, pageIndex, pageMatches)
                    // A match added above the one being shown shifts its index, so the current index
                    // comes from the same computation as the new list.
                    jumpTo = if (firstOnPage) matches[current].page else null
                    cur.copy(
                        matches = matches,
                        current = current,
                    )
                }
                // Jump only when the insertion asks for it, and only if this search is still current.
                if (gen == generation) jumpTo?.let(onJump)
            }
        }
        updateIf(gen) {
            it.copy(
                running = false,
                searched = totalPages,
                problem =
                    if (pattern != null && found >= PATTERN_MATCH_CAP) SearchPattern.Problem.TOO_MANY
                    else it.problem,
            )
        }
    }

    /**
     * Whether any of the pages [PdfSearchRules.textSamplePages] picks within [noTextBudget] has text.
     * Pages are read one at a time under [sourceLock]; a page that fails to read counts as having none.
     */
    private suspend fun sampleForText(
        src: PdfTextSource,
        fromPage: Int,
        pageCount: Int,
    ): Boolean {
        for (pageIndex in PdfSearchRules.textSamplePages(fromPage, pageCount, noTextBudget)) {
            coroutineContext.ensureActive()
            val found =
                sourceLock.withLock {
                    try {
                        src.pageHasText(pageIndex)
                    } catch (_: Exception) {
                        false
                    }
                }
            // Sampling stops at the first page with text; only a run where every sampled page
            // lacks it yields false.
            if (found) return true
        }
        // This check comes before the false verdict is returned. A sampling cut short by
        // cancellation therefore throws instead of storing "no text", which would never be
        // unlearnt.
        coroutineContext.ensureActive()
        return false
    }
}

/**
 * Ceiling on matches a pattern search collects. A broad pattern would otherwise grow `matches` without
 * bound; the matcher is only told how much room is left.
 */
private const val PATTERN_MATCH_CAP = 10_000
