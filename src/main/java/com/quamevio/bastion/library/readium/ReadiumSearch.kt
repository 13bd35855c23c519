package com.quamevio.bastion.library.readium

import com.quamevio.bastion.library.pdfsearch.PdfSearchRules
import com.quamevio.bastion.library.pdfsearch.SearchPattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.publication.services.search.search

/**
 * Every match of one query, across the whole publication, using Readium's search. The matches
 * arrive in batches, and the state is updated each time the set grows.
 *
 * ### Canonical position
 *
 * The anchor is the first match **at or after** where the book is open, **in reading order** —
 * compared by reading-order index first, and by `progression` only within the same resource.
 *
 * @param publication the open publication
 * @param from called when a search starts, so the anchor reflects where the reader is
 * @param onJump called with the match the reader should be taken to
 * @param onMatches reports the full set and the current one, for the selector's overview strip.
 *   Called when the anchor is found and when the search completes
 */
class ReadiumSearch(
    private val publication: Publication,
    private val scope: CoroutineScope,
    private val from: () -> Locator?,
    private val onJump: (Locator) -> Unit,
    private val onMatches: (List<Locator>, Int) -> Unit,
    private val typingPauseMs: Long = PdfSearchRules.TYPING_PAUSE_MS,
    private val rememberedPattern: () -> Boolean = { false },
) {
    private var job: Job? = null

    private val _state = MutableStateFlow(ReadiumSearchState())
    val state: StateFlow<ReadiumSearchState> = _state.asStateFlow()

    // Keeps the current mode while already open, and only restores the remembered mode when the
    // bar opens fresh.
    fun open() = _state.update { it.copy(open = true, pattern = if (it.open) it.pattern else rememberedPattern()) }

    fun openWith(query: String) {
        open()
        // Forces a literal search, overriding any mode that open() just restored.
        _state.update { it.copy(pattern = false) }
        start(query, pauseMs = 0)
    }

    /** Switches between regex and literal search. */
    fun setPattern(on: Boolean) {
        _state.update { it.copy(pattern = on) }
        // Reruns the current text immediately in the new mode.
        start(_state.value.query, pauseMs = 0)
    }

    fun close() {
        job?.cancel()
        // Resetting to defaults also clears the query and mode, and the empty list clears the
        // overview strip.
        _state.value = ReadiumSearchState()
        onMatches(emptyList(), -1)
    }

    /** Find as you type, but let the typing settle before searching. */
    fun setQuery(raw: String) = start(raw, pauseMs = typingPauseMs)

    /** Runs immediately, without the typing pause. */
    fun submit() = start(_state.value.query, pauseMs = 0)

    fun next() = move(PdfSearchRules.next(_state.value.current, _state.value.matches.size))
    fun previous() = move(PdfSearchRules.previous(_state.value.current, _state.value.matches.size))

    private fun move(to: Int) {
        val match = _state.value.matches.getOrNull(to) ?: return
        _state.update { it.copy(current = to) }
        onJump(match)
        onMatches(_state.value.matches, to)
    }

    private fun start(raw: String, pauseMs: Long) {
        val query = PdfSearchRules.normalizeQuery(raw)
        // Cancels the previous run before state is reset, so its batches stop arriving.
        job?.cancel()

        // A blank query is never treated as a pattern, which also keeps the `!!` below from being
        // reached with null.
        val pattern = query != null && _state.value.pattern
        // A pattern that does not compile is reported as invalid instead of being searched.
        val invalid = pattern && SearchPattern.compile(query!!) == null

        _state.update {
            it.copy(
                open = true,
                query = raw,
                matches = emptyList(),
                current = -1,
                running = query != null && !invalid,
                problem = if (invalid) SearchPattern.Problem.INVALID else null,
            )
        }
        // Clears the overview strip before any new results arrive.
        onMatches(emptyList(), -1)
        if (query == null || invalid) return

        // Read before the typing pause, so the anchor is where the reader was when the search
        // began.
        val anchor = from()

        job = scope.launch {
            if (pauseMs > 0) delay(pauseMs)

            // A null iterator ends the run with no matches and clears `running`.
            val iterator = publication.search(
                query,
                SearchService.Options(false, false, null, null, null, pattern),
            ) ?: run {
                _state.update { it.copy(running = false) }
                return@launch
            }

            try {
                val all = mutableListOf<Locator>()
                var anchored = -1

                // The problem was reset when this search started, so TOO_MANY here always comes
                // from this run and stops further batches.
                while (_state.value.problem != SearchPattern.Problem.TOO_MANY) {
                    val batch = iterator.next().getOrNull() ?: break
                    all.addAll(batch.locators)
                    // Pattern searches are capped at 10,000 matches.
                    if (pattern && all.size >= SearchPattern.MAX_MATCHES) {
                        // Trims to exactly the cap, so 10,040 collected becomes 10,000.
                        all.subList(SearchPattern.MAX_MATCHES, all.size).clear()
                        _state.update { it.copy(problem = SearchPattern.Problem.TOO_MANY) }
                    }

                    // Copies the list so published state never shares the list that later batches
                    // grow.
                    val snapshot = all.toList()
                    // The anchor is chosen once; later batches only extend the set and never move
                    // the reader.
                    if (anchored < 0) {
                        anchored = firstAtOrAfter(snapshot, anchor)
                        if (anchored >= 0) {
                            _state.update { it.copy(matches = snapshot, current = anchored) }
                            onJump(snapshot[anchored])
                            onMatches(snapshot, anchored)
                            // The state is already written above, so the plain update is skipped.
                            continue
                        }
                    }
                    _state.update { it.copy(matches = snapshot) }
                }

                // Nothing at or after the anchor, so the reader is taken to the first match.
                if (anchored < 0 && all.isNotEmpty()) {
                    _state.update { it.copy(current = 0) }
                    onJump(all[0])
                }
                if (all.isNotEmpty()) onMatches(all.toList(), _state.value.current)
            } finally {
                // Runs on cancellation too, so the iterator is always closed.
                iterator.close()
                // A cancelled run leaves `running` to whatever replaced it.
                if (isActive) _state.update { it.copy(running = false) }
            }
        }
    }

    /**
     * First match at or after the anchor, in reading order.
     *
     * The comparison is made on reading-order index first (ignoring fragments), and on progression
     * only within the same resource.
     */
    internal fun firstAtOrAfter(found: List<Locator>, anchor: Locator?): Int {
        // With no anchor, the first match wins.
        if (anchor == null) return if (found.isEmpty()) -1 else 0

        val order = publication.readingOrder
        // If the anchor is not in the reading order, this is -1, so any match whose resource is in
        // the reading order counts as after it.
        val anchorIndex = order.indexOfFirst { it.url().removeFragment().isEquivalent(anchor.href.removeFragment()) }
        // A missing progression counts as the start of the resource.
        val anchorProgression = anchor.locations.progression ?: 0.0

        found.forEachIndexed { index, match ->
            val matchIndex = order.indexOfFirst { it.url().removeFragment().isEquivalent(match.href.removeFragment()) }
            if (matchIndex > anchorIndex) return index
            // Equal counts as after: with the anchor at 0.4, a match at 0.4 in the same resource
            // is chosen.
            if (matchIndex == anchorIndex && (match.locations.progression ?: 0.0) >= anchorProgression) return index
        }
        return -1
    }
}
