package com.quamevio.bastion.library.readium

/**
 * A voice worth offering, as plain data. [label] is what a listener reads; [name] is what gets
 * handed back to [Speaker.use].
 */
data class VoiceChoice(
  val name: String,
  val label: String,
  val language: String,
)
