package com.quamevio.bastion.library.readium

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 *  Builds the voice picker entries.
 *
 *  Voices are sorted by display place, aliases first, then by name. A real voice is labelled by its place,
 *  with its short name added when the place has several real voices or also has an alias.
 */
internal fun voiceChoices(voices: List<VoiceFacts>, locale: Locale = Locale.getDefault()): List<VoiceChoice> {
    fun isAlias(facts: VoiceFacts) =
        facts.variant.equals("default", ignoreCase = true) || facts.name.contains("default", ignoreCase = true)

    val real = voices.filter { !isAlias(it) }

    fun place(facts: VoiceFacts) = Locale(facts.language, facts.country).getDisplayName(locale)

    /** The voice's variant, or else the tail of its name without the "-local" / "-network" suffix. */
    fun shortName(facts: VoiceFacts): String {
        val variant = facts.variant
        if (variant.isNotBlank()) return variant

        val tail = facts.name.substringAfter("", facts.name)
        return tail.removeSuffix("-local").removeSuffix("-network")
    }

    val placeGroups = real.groupBy(::place)

    fun label(facts: VoiceFacts): String {
        val place = place(facts)
        val clash = placeGroups[place].orEmpty().size > 1 ||
            voices.any { isAlias(it) && place(it) == place }
        return if (clash) "$place · voice ${shortName(facts)}" else place
    }

    val ordered = voices.sortedWith(compareBy({ place(it) }, { !isAlias(it) }, { it.name }))

    return ordered.map { facts ->
        val label = when {
            isAlias(facts) -> "${place(facts)} — as set in Android"
            else -> label(facts)
        }
        VoiceChoice(facts.name, label, Locale(facts.language, facts.country).toLanguageTag())
    }
}

/** Splits [text] into pieces of at most [max] characters, cutting at a space in the second half where there is one. */
fun speechPieces(text: String, max: Int = 3_000): List<String> {
    if (text.length <= max) return listOf(text)

    val pieces = mutableListOf<String>()
    var rest = text
    while (rest.length > max) {
        var cut = rest.lastIndexOf(' ', max)
        if (cut <= max / 2) cut = max
        pieces.add(rest.substring(0, cut))
        rest = rest.substring(cut).trimStart()
    }
    if (rest.isNotEmpty()) pieces.add(rest)
    return pieces
}

/**
 * The offline read-aloud engine for one book open in one reader — the engine behind the bar the
 * host app shows.
 *
 * It knows nothing of the document format: it only drives a [Speaker], follows a book through an
 * [AloudText], and reports what happened. [state] is what read-aloud is doing; [sentence] is what
 * is being said; [following] is whether the book is kept on it.
 *
 * **Read aloud** — driven through [start], [startAt], [followJump], [goToSentence], [pause],
 * [resume], [next], [previous], [stop], [faster], [useVoice] and [dismissNotice]. While it reads,
 * [listening] holds the audio focus and pauses when headphones are unplugged. The rate and the
 * voice persist; the voice is chosen from the engine's offline list; a book with nothing to read
 * says so.
 *
 * @param text the spoken text of the open book.
 * @param context the context the engine, the audio focus and the headphones receiver need.
 * @param prefs where the rate and the voice are kept.
 * @param scope the coroutine scope the read-aloud work runs in.
 */
class ReadAloud(
    internal val text: AloudText,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
) {

    /** What read-aloud is doing. */
    enum class State { OFF, STARTING, PLAYING, PAUSED }

    /** What read-aloud is doing now. */
    var state: State by mutableStateOf(State.OFF); private set

    /** A message for the bar — no voices, the sound taken, nothing to read. Null when clear. */
    var notice: String? by mutableStateOf(null); private set

    /** The speaking rate, a multiple of the engine's normal rate. */
    var rate: Float by mutableFloatStateOf(prefs.getFloat(KEY_RATE, 1f).takeIf { it in RATES } ?: 1f)
        /**
         * A stored rate that is not one of RATES falls back to 1.
         */
        private set

    /** The chosen voice, by name; null until the reader picks one. Kept in [prefs]. */
    var voice: String? by mutableStateOf(prefs.getString(KEY_VOICE, null))
        private set

    /** The sentence being said now, so the bar can show it. Null until speech begins. */
    var sentence: String? by mutableStateOf(null); private set

    /** A note on where the sentence is, from [AloudText.note]. */
    var pieceNote: String? by mutableStateOf(null); private set

    /**
     * Whether the book is following the voice. It falls away when the reader scrolls away from the
     * sentence, and comes back when the sentence is in view again or through [goToSentence].
     */
    var following: Boolean by mutableStateOf(true); private set

    // The book split into sentences as far as it has been read from `feed`; `fetching` guards
    // reading more of it.
    private var feed: AloudText.Feed? = null
    private var finished = false
    private val sentences = mutableListOf<AloudText.Piece>()
    private val fetching = Mutex()
    // Keeps two top-ups of the engine's queue from running at once.
    private val queueing = Mutex()

    // Bumped every time the reader stops or moves on, so work that belongs to what it was is thrown
    // away rather than played over whatever it is doing now.
    private var round = 0
    // The sentence the voice is on, and the last one handed to the engine.
    private var at = -1
    private var queuedTo = -1
    // Whether the next sentence shown must be scrolled into view even if the reader looked away.
    private var bringIntoView = true

    // The open text-to-speech engine, or null until started.
    private var speaker: Speaker? = null
    private var noisyRegistered = false

    // Audio focus, requested as reading begins and abandoned when it stops. Built once; both calls
    // below take this same object.
    private val audio = context.getSystemService(AudioManager::class.java)
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(SPEECH)
        .setOnAudioFocusChangeListener { change ->
            // Any loss of focus pauses.
            if (change < 0) scope.launch(Dispatchers.Main) { pause() }
        }
        .build()

    // Headphones unplugged: pause rather than go on out loud.
    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Registered with no handler, so this runs on the main thread and can call pause
            // directly.
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) pause()
        }
    }

    // The queue's events, arriving on the engine's thread. Round-numbered ids mean a late report
    // from a stopped round is recognisable and ignored.
    private val events = object : Speaker.Events {
        override fun onStart(id: String) = onMain(id) { r, index ->
            at = index
            sentences.getOrNull(index)?.let(::show)
            // Each sentence that begins tops the queue up by one.
            scope.launch { queueNext(r) }
        }
        override fun onDone(id: String) = onMain(id) { r, index ->
            scope.launch {
                queueNext(r)
                // Ends only for the current round when the sentence just done is the one speaking
                // and queueNext found nothing after it. If a next sentence exists, queueNext has
                // already moved queuedTo past index, so the book goes on.
                if (r == round && queuedTo == index && index == at) ended()
            }
        }
        override fun onError(id: String) = onDone(id)
    }

    // Ignores every event; used when an engine is opened only to list its voices.
    private val quiet = object : Speaker.Events {
        override fun onStart(id: String) {}
        override fun onDone(id: String) {}
        override fun onError(id: String) {}
    }

    /** The speaking bar is up — the reader is reading aloud, or has just been told why not. */
    val barShown: Boolean get() = state != State.OFF || notice != null

    /** Start from where the reader is, or from the top of the book. */
    fun start() {
        if (state != State.OFF) return
        begin(place = null)
    }

    /** Start at [place] — the place the reader has touched. */
    fun startAt(place: Any) {
        // Unlike start, this also restarts a reader that is already playing or paused; only a
        // start in progress blocks it.
        if (state == State.STARTING) return
        begin(place = place)
    }

    private fun begin(place: Any?) {
        notice = null
        round++
        moving?.cancel()
        speaker?.stop()
        state = State.STARTING
        scope.launch {
            // Reuse the open engine, or open one and set its voice and rate.
            val held = speaker ?: Speakers.open(context, events)?.let { opened ->
                if (state != State.STARTING) { opened.shutdown(); return@launch }
                val choice = pickVoice(opened)
                if (choice == null) { opened.shutdown(); fail(NO_VOICE); return@launch }
                opened.use(choice)
                opened.rate(rate)
                opened
            }
            if (held == null) { fail("The tablet's text-to-speech could not be started."); return@launch }
            // Anything pressed while it was opening has superseded this.
            if (state != State.STARTING) return@launch
            speaker = held
            readFrom(at = place, play = true)
        }
    }

    private suspend fun readFrom(at: Any?, play: Boolean) {
        // A fresh feed from the given place, or from where the book is now.
        val opened = text.open(at)
        if (opened == null) { fail(NOTHING); return }
        // Swapped under the fetching lock so sentenceAt never mixes sentences from the old feed
        // with the new one.
        fetching.withLock { feed = opened; sentences.clear(); finished = false }
        following = true
        bringIntoView = true
        // startIndex is handed sentenceAt so it can read ahead to find the sentence at the place.
        val start = if (at == null) 0 else text.startIndex(at, ::sentenceAt)
        // Stopped while the feed opened; say nothing.
        if (state == State.OFF) return
        // When not playing, the first sentence is shown paused; if there is none, the book has
        // ended.
        if (play) play(start)
        else sentenceAt(start)?.let { u -> this.at = start; queuedTo = start; state = State.PAUSED; show(u) }
            ?: ended()
    }

    /**
     * The reader moved the book from outside this loop. Read on from where the book now is, after
     * waiting briefly for it to report a new place.
     */
    fun followJump() {
        if (state != State.PLAYING && state != State.PAUSED) return
        val playing = state == State.PLAYING
        // Drop whatever was queued for the old place.
        round++
        speaker?.stop()
        // A paused reader stays paused and is only moved.
        if (playing) state = State.STARTING
        val before = text.here()
        moving?.cancel()
        moving = scope.launch {
            // Wait, at most two seconds, for the book to report a new place.
            withTimeoutOrNull(2000) { while (text.here() == before) delay(100) }
            // Let the page settle.
            delay(500)
            if (state == State.OFF) return@launch
            readFrom(at = null, play = playing)
        }
    }

    private var moving: Job? = null

    /** Bring the book back to the sentence being read and follow the voice again. */
    fun goToSentence() {
        val u = sentences.getOrNull(at) ?: return
        following = true
        // Move the book there even if the reader had scrolled away.
        bringIntoView = true
        show(u)
    }

    /** Step to the next rate, wrapping round; a playing sentence starts again at the new rate. */
    fun faster() {
        // Wraps from the fastest to the slowest: 2.0 is index 5, (5 + 1) % 6 = 0, giving 0.75.
        // rate is always one of RATES, so indexOf never gives -1 here.
        rate = RATES[(RATES.indexOf(rate) + 1) % RATES.size]
        prefs.edit().putFloat(KEY_RATE, rate).apply()
        speaker?.rate(rate)
        // Restarts the sentence on now, dropping what was queued before the change.
        if (state == State.PLAYING) play(at)
    }

    /** Choose the voice by name and keep it; a playing sentence starts again in it. */
    fun useVoice(name: String) {
        voice = name
        prefs.edit().putString(KEY_VOICE, name).apply()
        speaker?.use(name)
        if (state == State.PLAYING) play(at)
    }

    fun pause() {
        if (state != State.PLAYING) return
        // Drop what is queued ahead as well as the sentence on now.
        round++
        speaker?.stop()
        state = State.PAUSED
        listening(on = false)
    }

    fun resume() {
        // at is -1 before any sentence has begun.
        if (state == State.PAUSED) play(at.coerceAtLeast(0))
    }

    /** Skip forward one sentence. The book follows, if it is following. */
    fun next() {
        if (state != State.PLAYING && state != State.PAUSED) return
        // Past the last sentence, play finds nothing and ends the book.
        play(at + 1)
    }

    /** Back one sentence — to the one before the one it is on. */
    fun previous() {
        if (state != State.PLAYING && state != State.PAUSED) return
        // Clamped so previous on the first sentence replays it.
        play((at - 1).coerceAtLeast(0))
    }

    /** Stop reading and let go of the engine. */
    fun stop() {
        // Bumped first so events and work still in flight are ignored once the engine is gone.
        round++
        moving?.cancel()
        speaker?.stop()
        speaker?.shutdown()
        speaker = null
        feed = null
        sentences.clear()
        at = -1
        queuedTo = -1
        sentence = null
        notice = null
        state = State.OFF
        listening(on = false)
        text.unmark()
    }

    /** Put the bar's message away. */
    fun dismissNotice() { notice = null }

    /** Every voice that works with no connection at all. */
    suspend fun voices(): List<VoiceChoice> {
        // An open engine's list is used as is; otherwise a throwaway engine with no events is
        // opened and always shut down, even if listing fails.
        speaker?.let { return it.offlineVoices }
        // No engine at all gives an empty list.
        val opened = Speakers.open(context, quiet) ?: return emptyList()
        return try { opened.offlineVoices } finally { opened.shutdown() }
    }

    // Stop, and say why.
    private fun fail(message: String) { stop(); notice = message }
    /**
     * stop clears notice, so the message is set after it.
     */
    internal fun ended() { stop(); notice = text.endNotice }

    // The voice the reader chose, if it still works offline — else the engine's default, else one
    // in the book's language, else the first offline voice.
    private fun pickVoice(engine: Speaker): String? {
        val offline = engine.offlineVoices
        if (offline.isEmpty()) return null
        voice?.let { saved -> offline.firstOrNull { it.name == saved }?.let { return it.name } }
        engine.defaultVoice?.let { dflt -> if (offline.any { it.name == dflt }) return dflt }
        val wanted = text.language?.language ?: Locale.getDefault().language
        // Voice tags are reduced to their language, so a tag like "en-US" matches a book in "en".
        return offline.firstOrNull { Locale.forLanguageTag(it.language).language == wanted }?.name
            ?: offline.first().name
    }

    // ── Reading ────────────────────────────────────────────────────────────────────────────────

    // A queued sentence is named "<round>:<index>", so the one a stopped round leaves behind on the
    // engine's own list cannot be mistaken for one that replaced it.
    private fun id(round: Int, index: Int) = "$round:$index"

    private fun play(from: Int) {
        val engine = speaker ?: return
        // Bumping round before engine.stop makes every id already queued, and every event still on
        // its way, belong to a dead round.
        val r = ++round
        engine.stop()
        scope.launch {
            val u = sentenceAt(from)
            // The round may have moved on while sentenceAt read the feed.
            if (r != round) return@launch
            if (u == null) { ended(); return@launch }
            // Take the audio focus only as the reading actually begins.
            if (!listening(on = true)) { state = State.PAUSED; notice = "Another app is using the sound."; return@launch }
            at = from
            queuedTo = from
            state = State.PLAYING
            show(u)
            engine.speak(id(r, from), u.text)
            queueNext(r)
        }
    }

    // Hand the engine the sentence after the one speaking, if it has not had it yet.
    internal suspend fun queueNext(r: Int) = queueing.withLock {
        if (r != round) return@withLock
        val index = queuedTo + 1
        // Keeps the engine at most one sentence ahead of the voice: with at = 4 and queuedTo = 5,
        // index 6 is past at + 1 and nothing is queued.
        if (index > at + 1) return@withLock
        val u = sentenceAt(index) ?: return@withLock
        // Checked again because sentenceAt can suspend on the lock or on reading the feed, and a
        // stop, pause or jump in that time bumps round.
        if (r != round) return@withLock
        speaker?.speak(id(r, index), u.text)
        queuedTo = index
    }

    // Report back on the main thread; a late report from a round that has since been replaced
    // is ignored.
    private fun onMain(id: String, block: (Int, Int) -> Unit) {
        // Ids are "<round>:<index>"; an id not in that form is dropped.
        val r = id.substringBefore(':').toIntOrNull() ?: return
        val index = id.substringAfter(':').toIntOrNull() ?: return
        // round is compared on the main thread, where it is changed.
        scope.launch(Dispatchers.Main) { if (r == round) block(r, index) }
    }

    /** The sentence at [index], reading more of the book only as far as needed. */
    internal suspend fun sentenceAt(index: Int): AloudText.Piece? = fetching.withLock {
        // The feed is read only until index is covered. A null result or a thrown error from the
        // feed both count as the end of the book.
        while (sentences.size <= index && !finished) {
            val pieces = runCatching { feed?.next() }.getOrNull()
            if (pieces == null) { finished = true; break }
            // Split each piece of the feed into sentences.
            for (piece in pieces) {
                speechPieces(piece.text).forEach { sentences.add(AloudText.Piece(it, piece.place)) }
            }
        }
        sentences.getOrNull(index)
    }

    // Show the sentence in the bar and move the book to it.
    private fun show(u: AloudText.Piece) {
        sentence = u.text
        pieceNote = text.note(u)
        // A rebuilt page must have the sentence brought into view again.
        if (text.rebuilt()) bringIntoView = true
        // The forced scroll is used once, for this sentence only.
        val force = bringIntoView
        bringIntoView = false
        scope.launch {
            when (text.show(u, following, force)) {
                // The reader has scrolled away from the sentence.
                AloudText.Follow.AWAY -> following = false
                AloudText.Follow.SHOWN, AloudText.Follow.MOVED -> following = true
                null -> {}
            }
        }
    }

    // ── Keeping the sound ──────────────────────────────────────────────────────────────────────

    /** Hold or release the audio focus and the headphones receiver; false if the focus was refused. */
    private fun listening(on: Boolean): Boolean {
        if (on) {
            // The flag keeps the receiver registered once however many rounds begin.
            if (!noisyRegistered) {
                ContextCompat.registerReceiver(
                    context, noisy,
                    IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                noisyRegistered = true
            }
            // With no AudioManager, reading goes on as if the focus were granted.
            return audio?.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        if (noisyRegistered) {
            // Unregistering is allowed to fail without stopping the release of the focus.
            runCatching { context.unregisterReceiver(noisy) }
            noisyRegistered = false
        }
        audio?.abandonAudioFocusRequest(focus)
        return true
    }

    companion object {

        /** Preference keys for the rate and the voice. */
        private const val KEY_RATE = "lib_readium_tts_rate"
        private const val KEY_VOICE = "lib_readium_tts_voice"

        /** The speaking rates offered, in order. */
        val RATES = listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

        // Speech, played as media.
        internal val SPEECH = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        // The data-group value the read-aloud mark carries on the page.
        const val GROUP = "bastion-read-aloud"
        // The read-aloud tint, as an ARGB int.
        const val TINT = 0xFF6FBF73.toInt()

        const val NO_VOICE =
            "This tablet has no voice that works offline. In Android's text-to-speech settings, " +
                "download a voice once while connected — BASTION never goes online for one."

        private const val NOTHING = "There is no text here to read aloud."

        /**
         * JavaScript that scrolls the read-aloud mark into view — always when [force], otherwise only
         * when the reader has not scrolled away since the last move. It places the mark a quarter of
         * the way down. [seenPx] is the visible height in device pixels, or 0 for the whole window.
         * The script answers 'shown', 'moved', 'away' or 'none'.
         */
        internal fun followScript(force: Boolean, seenPx: Int): String = """
            (function(force,seen){var c=document.querySelector('[data-group="$GROUP"]');if(!c)return 'none';
            var all=c.querySelectorAll('*'),r=null;for(var i=0;i<all.length;i++){var b=all[i].getBoundingClientRect();if(b.height>0){r=b;break;}}
            if(!r)return 'none';var h=window.innerHeight;if(seen>0)h=Math.min(h,seen/(window.devicePixelRatio||1));
            var inView=r.top>=0&&r.bottom<=h;
            if(r.top>=0&&r.bottom<=h*0.67){window.__bxAloud=window.scrollY;return 'shown';}
            if(force||inView||window.__bxAloud===undefined||Math.abs(window.scrollY-window.__bxAloud)<4){window.scrollBy(0,r.top-h*0.25);window.__bxAloud=window.scrollY;return 'moved';}
            return 'away';})($force,$seenPx)
        """.trimIndent().replace("\n", "")
    }
}
