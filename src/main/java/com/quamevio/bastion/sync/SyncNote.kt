package com.quamevio.bastion.sync

/**
 * The bullet convention that marks a note line inside a message.
 *
 * A note is a line that starts with [PREFIX]; this object is where the convention lives,
 * so writing and reading notes stay consistent.
 */
object SyncNote {
    /** The marker every note line carries. */
    const val PREFIX = "• "

    /** Builds a single note line from [text], e.g. `• Imported 2 credentials.`. */
    fun line(text: String): String = PREFIX + text

    /** Whether [line] is a note (carries the [PREFIX] marker). */
    fun isNote(line: String): Boolean = line.startsWith(PREFIX)

    /**
     * The notes in [message], in order. Returns an empty list for a null or note-free
     * message, and strips the marker so callers get plain text.
     */
    fun notes(message: String?): List<String> =
        message?.lines().orEmpty()
            .filter(::isNote)
            .map { it.removePrefix(PREFIX) }
}
