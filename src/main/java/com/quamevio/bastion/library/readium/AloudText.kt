package com.quamevio.bastion.library.readium

import java.util.Locale

/**
 * The text source behind Read Aloud.
 *
 * The reader only sees [Piece]s (text + reading place); reading the format
 * itself stays behind [open].
 */
interface AloudText {
    /** A spoken unit + where it sits in the reading order. */
    class Piece(val text: String, val place: Any)

    /** A pull-based reader over the prepared text, in reading order. */
    interface Feed { suspend fun next(): List<Piece>? }

    /** The language to speak in. */
    val language: Locale?

    /** End-of-book cue ("End of the book."). */
    val endNotice: String get() = "End of the book."

    /** An optional note for [piece]; null by default. */
    fun note(piece: Piece): String? = null

    /** Whether this source was rebuilt; false by default. */
    fun rebuilt(): Boolean = false

    /** Opens the text behind this source, starting at [from]. */
    suspend fun open(from: Any?): Feed?

    /** The current reading place. */
    fun here(): Any?

    /**
     * The index in the reading order the TTS should start from, given the
     * place [from]; [pieceAt] yields the piece at an index. 0 by default.
     */
    suspend fun startIndex(from: Any?, pieceAt: suspend (Int) -> Piece?): Int = 0

    /** How the page followed the spoken unit. */
    enum class Follow { SHOWN, MOVED, AWAY }

    /** Shows the spoken [piece]; [follow] and [force] steer whether the page
     * moves to it. */
    suspend fun show(piece: Piece, follow: Boolean, force: Boolean): Follow?

    /** Drop the marked unit. */
    fun unmark()
}
