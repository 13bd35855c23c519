package com.quamevio.bastion.library.readium

/** The facts a voice is described by. */
internal data class VoiceFacts(
  val name: String,
  val language: String,
  val country: String,
  val variant: String,
)
