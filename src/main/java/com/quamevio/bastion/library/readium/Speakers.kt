package com.quamevio.bastion.library.readium

import android.content.Context

/** Opens a [Speaker]; the property can be replaced, e.g. in tests. */
object Speakers {
  /**
   * Reassigning changes only later opens; a Speaker already opened keeps its engine.
   */
  var open: suspend (Context, Speaker.Events) -> Speaker? = { c, e -> AndroidSpeaker.open(c, e) }
}
