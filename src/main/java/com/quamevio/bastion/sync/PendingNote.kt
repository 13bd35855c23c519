package com.quamevio.bastion.sync

/**
 * Recognises and renders the `⏳ ` "pending server sync" note lines.
 *
 * The body may embed a time token `{t:<epochMs>}`, which is kept as raw epoch-ms in the stored text
 * and only converted to a readable time by the caller of [render].
 */
object PendingNote {

  const val PREFIX = "⏳ "

  /**
   * Only digits match, so a token with a sign or other characters is left untouched in the
   * rendered text.
   */
  private val TIME_TOKEN = Regex("""\{t:(\d+)\}""")

  /**
   * Build the one-line pending sync note for [name]. [position] is the queue position
   * (`#N in line`, omitted when null). [retryAtMs] is written as a `{t:<epochMs>}` token; when
   * absent the body reads "sync again later".
   */
  fun line(
    name: String,
    position: Int?,
    retryAtMs: Long?,
  ): String {
    val q = position?.let { " (#$it in line)" } ?: ""
    val body = retryAtMs?.let { "sync again after {t:$it}" } ?: "sync again later"
    return "$PREFIX$name — server still preparing$q; $body"
  }

  fun isPending(line: String): Boolean = line.startsWith(PREFIX)

  /**
   * Render for display by substituting `{t:<epochMs>}` → [formatTime]. A token that fails to parse
   * falls back to "later".
   */
  fun render(
    line: String,
    formatTime: (Long) -> String,
  ): String =
    TIME_TOKEN.replace(line) { m ->
      val ms = m.groupValues[1].toLongOrNull()
      // An all-digit token too long for a Long, such as twenty nines, fails toLongOrNull and
      // renders as "later".
      if (ms != null) formatTime(ms) else "later"
    }

  /**
   * Split a note blob into (other lines, pending lines), dropping blanks and [SyncNote] lines.
   */
  fun split(message: String?): Pair<List<String>, List<String>> {
    val lines = message?.lines()?.filter { it.isNotBlank() } ?: emptyList()
    // A null message gives two empty lists. Pending lines go only to the second list, and sync
    // notes go to neither.
    val warnings = lines.filter { !isPending(it) && !SyncNote.isNote(it) }
    val pending = lines.filter { isPending(it) }
    return warnings to pending
  }
}
