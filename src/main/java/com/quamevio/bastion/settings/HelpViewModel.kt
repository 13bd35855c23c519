/*
 * Holds the help screen's state. It parses a help asset into a HelpPage and keeps a text size
 * saved in shared preferences. It runs a text search over the page and sends each match through a
 * conflated channel for the screen to scroll to. The screen attaches itself as view. Through
 * aloudText, ReadAloud gets the page's speech from a start item, publishes each spoken piece's
 * mark and asks the view to show it, honouring movedByHand.
 */
package com.quamevio.bastion.settings

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.library.readium.AloudText
import com.quamevio.bastion.library.readium.ReadAloud
import com.quamevio.bastion.library.textsearch.TextSearchController
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class HelpViewModel(
    app: Application,
    asset: String,
    enterprise: Boolean?
) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /** The help document's blocks; empty when the asset can't be read. */
    val page: HelpPage = HelpPage(
        (try {
            app.assets.open(asset).bufferedReader().use { it.readText() }
        } catch (_: Throwable) {
            // Any failure opening or reading the asset gives null, which orEmpty turns into an
            // empty block list.
            null
        })?.let { HelpDocument.parse(it, enterprise) }
            .orEmpty()
            // leave out the leading level-1 titles
            .dropWhile { b ->
                b is HelpDocument.Block.Heading && b.level == 1
            }
    )

    /** The text size, kept in prefs. */
    private val _fontSize = MutableStateFlow(
        prefs.getFloat(
            "lib_reader_font_size",
            READER_DEFAULT_SP
        ).coerceIn(14f, 48f)
    )

    /** The current text size. */
    val fontSize: StateFlow<Float> = _fontSize.asStateFlow()

    /**
     * Change the text size, kept between 14 and 48 and saved in prefs.
     * @param delta the change asked for.
     */
    fun adjustFontSize(delta: Float) {
        // The saved value always stays in range; for example, at 46 with delta 4, next is 48, not
        // 50.
        val next = (_fontSize.value + delta).coerceIn(14f, 48f)
        _fontSize.value = next
        prefs.edit().putFloat(
            "lib_reader_font_size",
            next
        ).apply()
    }

    /** Search matches to jump to; conflated, so only the latest one waits. */
    internal val jumps = Channel<TextSearchMatch>(Channel.CONFLATED)

    /** @see jumps */
    val matchJumps: Flow<TextSearchMatch> = jumps.receiveAsFlow()

    /** Search over the page's texts. */
    val search: TextSearchController = TextSearchController(
        scope = viewModelScope,
        texts = { page.searchTexts },
        onJump = { match -> viewModelScope.launch { jumps.send(match) } }
    ).also { it.bookLoaded() }

    /** The screen showing the page, while there is one. */
    @Volatile
    var view: View? = null

    /** Set when the page was scrolled by hand; read aloud then stops following
     * unless forced. Cleared once the mark is on screen again. */
    @Volatile
    var movedByHand = false

    /** What read aloud needs from the screen. */
    interface View {
        /**
         * Scrolls the mark into view; show calls it only after shows returned false.
         */
        suspend fun bringTo(mark: HelpPage.Mark)
        /** Whether the mark is on screen. */
        fun shows(mark: HelpPage.Mark): Boolean
        /** Index of the first item on screen. */
        fun firstVisible(): Int
    }

    private val _aloudMark = MutableStateFlow<HelpPage.Mark?>(null)
    /** Where reading aloud has got to. */
    val aloudMark: StateFlow<HelpPage.Mark?> = _aloudMark.asStateFlow()

    private val aloudText = object : AloudText {
        override val language: Locale? = null

        override val endNotice: String
            get() = "End of this page."

        override suspend fun open(from: Any?): AloudText.Feed? {
            // An Int passed as from wins; otherwise reading starts at the first visible item, or
            // at item 0 when no view is attached.
            val start = from as? Int ?: view?.firstVisible() ?: 0
            val pieces = page.speech(start).map { (text, mark) -> AloudText.Piece(text, mark) }
            // When the page yields no speech from that start, null is returned instead of a feed.
            if (pieces.isEmpty()) return null
            var given = false
            return object : AloudText.Feed {
                /**
                 * The feed hands over every piece in one batch on its first call and null on every
                 * later call, which ends the text.
                 */
                override suspend fun next(): List<AloudText.Piece>? =
                    if (given) null else { given = true; pieces }
            }
        }

        override fun unmark() { _aloudMark.value = null }

        override suspend fun show(piece: AloudText.Piece, follow: Boolean, force: Boolean): AloudText.Follow? {
            val mark = piece.place as? HelpPage.Mark ?: return null
            _aloudMark.value = mark
            // The mark is published before the view check, so rows can highlight it even without a
            // view; with no view, null is returned.
            val v = view ?: return null
            // If the mark is already on screen, the hand-scroll flag is cleared and nothing
            // scrolls.
            if (v.shows(mark)) { movedByHand = false; return AloudText.Follow.SHOWN }
            // Without force, the view stays put when following is off or the page was scrolled by
            // hand; for example, follow true with movedByHand true gives AWAY.
            if (!force && (!follow || movedByHand)) return AloudText.Follow.AWAY
            // Scrolling to the mark also clears movedByHand, so later pieces follow again.
            v.bringTo(mark); movedByHand = false
            return AloudText.Follow.MOVED
        }

        // Returns the first visible item index, or null when there is no view.
        override fun here(): Any? = view?.firstVisible()
    }

    val readAloud: ReadAloud = ReadAloud(
        text = aloudText,
        context = app,
        prefs = prefs,
        scope = viewModelScope
    )

    override fun onCleared() = readAloud.stop()

    companion object {
        /** Text size used when none is saved. */
        const val READER_DEFAULT_SP = 18f
    }
}
