package com.quamevio.bastion.library.textsearch

import com.quamevio.bastion.library.pdfsearch.PdfSearchRules
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Presentation-side coordinator for [TextSearchState] in in-book search.
 * The text arrives through the [texts] lambda. A new query cancels any
 * in-flight scan, and results for a query that has since changed are not
 * published.
 *
 * [bookLoaded] establishes whether the book has any searchable text; until
 * then [hasText] is unknown.
 */
class TextSearchController(
    private val scope: CoroutineScope,
    private val texts: () -> List<String>,
    private val onJump: (TextSearchMatch) -> Unit,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val typingPauseMs: Long = PdfSearchRules.TYPING_PAUSE_MS,
    // Read only when the panel opens, never at construction, so the value is
    // current at that moment.
    private val rememberedPattern: () -> Boolean = { false },
) {
    // Replaced as a whole on each change, so a reader never sees a half-applied update.
    private val _state = MutableStateFlow(TextSearchState())
    val state: StateFlow<TextSearchState> = _state.asStateFlow()

    // null = not yet established by bookLoaded.
    private val _hasText = MutableStateFlow<Boolean?>(null)
    val hasText: StateFlow<Boolean?> = _hasText.asStateFlow()

    private var job: Job? = null

    fun bookLoaded() {
        // Until this runs, hasText stays null and open() treats the book as having text.
        _hasText.value = TextSearchRules.hasText(texts())
    }

    /** Opens the panel, flagging a book known to have no text. */
    fun open() {
        // Only an established false flags the panel; null does not.
        val noText = _hasText.value == false
        _state.update {
            it.copy(
                open = true,
                noText = noText,
                // While the panel is already open its current mode stays;
                // otherwise the remembered mode seeds it.
                pattern = if (it.open) it.pattern else rememberedPattern(),
            )
        }
    }

    /** Opens the panel with a query already fired. */
    fun openWith(query: String, fromItem: Int) {
        // open() runs first so its remembered-mode seeding cannot override the literal mode set
        // next.
        open()
        // The query is searched as literal text, not as a pattern.
        _state.update { it.copy(pattern = false) }
        start(query, fromItem, pauseMs = 0)
    }

    fun setPattern(on: Boolean, fromItem: Int) {
        _state.update { it.copy(pattern = on) }
        // Reruns the current query at once in the new mode.
        start(_state.value.query, fromItem, pauseMs = 0)
    }

    fun close() {
        job?.cancel()
        // Resets pattern mode too, so the next open() seeds it again from rememberedPattern.
        _state.value = TextSearchState()
    }

    /** Typed input: debounced by [typingPauseMs]. */
    fun setQuery(raw: String, fromItem: Int) = start(raw, fromItem, pauseMs = typingPauseMs)

    /** Fires immediately. */
    fun submit(fromItem: Int) = start(_state.value.query, fromItem, pauseMs = 0)

    fun next() = move(PdfSearchRules.next(_state.value.current, _state.value.matches.size))

    fun previous() = move(PdfSearchRules.previous(_state.value.current, _state.value.matches.size))

    private fun move(to: Int) {
        // An out-of-range index, such as -1 when there are no matches, is ignored without a jump.
        val match = _state.value.matches.getOrNull(to) ?: return
        _state.update { it.copy(current = to) }
        onJump(match)
    }

    private fun start(raw: String, fromItem: Int, pauseMs: Long) {
        val query = PdfSearchRules.normalizeQuery(raw)
        // The mode is read at call time and travels with the launched scan through compiled.
        val pattern = _state.value.pattern
        // Compile before going async: a pattern that will not compile must be
        // reported immediately and in a controlled way, not after a worker has
        // been launched for it.
        val compiled =
            if (query != null && pattern) com.quamevio.bastion.library.pdfsearch.SearchPattern.compile(query) else null
        val invalid = query != null && pattern && compiled == null

        _state.update {
            it.copy(
                open = true,
                query = raw,
                matches = emptyList(),
                current = -1,
                running = query != null && !invalid,
                problem = if (invalid) com.quamevio.bastion.library.pdfsearch.SearchPattern.Problem.INVALID else null,
            )
        }
        // Cancelled even on the early return below, so an earlier scan stops.
        job?.cancel()
        // noText is read after the update above; running is cleared here because no scan follows.
        if (query == null || invalid || _state.value.noText) {
            _state.update { it.copy(running = false) }
            return
        }
        job = scope.launch(dispatcher) {
            // delay is cancellable, so each keystroke within the pause cancels the scan before it
            // starts.
            if (pauseMs > 0) delay(pauseMs)
            val matches = if (compiled != null) {
                TextSearchRules.find(texts(), compiled)
            } else {
                TextSearchRules.find(texts(), query)
            }
            val firstAfter = TextSearchRules.firstAtOrAfter(matches, fromItem)
            // Pattern searches stop at 10000 matches.
            val tooMany = compiled != null && matches.size >= com.quamevio.bastion.library.pdfsearch.SearchPattern.MAX_MATCHES
            _state.update { current ->
                if (current.query != raw || current.pattern != (compiled != null)) {
                    return@update current
                }
                current.copy(
                    matches = matches,
                    current = firstAfter,
                    running = false,
                    problem = if (tooMany) com.quamevio.bastion.library.pdfsearch.SearchPattern.Problem.TOO_MANY else null,
                )
            }
            // The jump follows the state update and is skipped if the query changed in between.
            if (firstAfter >= 0 && _state.value.query == raw) {
                onJump(matches[firstAfter])
            }
        }
    }
}
