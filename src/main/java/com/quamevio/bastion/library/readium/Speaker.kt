package com.quamevio.bastion.library.readium

/** The text-to-speech surface the reader talks to, whatever engine stands behind it. */
interface Speaker {
  /** The installed, offline-capable voices. */
  val offlineVoices: List<VoiceChoice>

  /** The voice used until another one is picked. */
  val defaultVoice: String?

  /** Takes [voice] for what is spoken next. */
  fun use(voice: String)

  /**
   * [id] names this utterance; [Events] callbacks take an id of the same form.
   */
  fun speak(
    id: String,
    text: String,
  )

  fun stop()

  fun rate(rate: Float)

  fun shutdown()

  interface Events {
    fun onStart(id: String)

    fun onDone(id: String)

    fun onError(id: String)
  }
}
