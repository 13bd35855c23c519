package com.quamevio.bastion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Guards an editor against losing in-progress edits: while [changed] is set, leaving parks the exit
 * in [onLeave] and raises [asking] instead of leaving right away.
 */
class UnsavedGuard {
  /** The editor's "the user has changed something" signal; nothing is asked while it reads false. */
  internal var changed: Boolean = false
  internal var onLeave: (() -> Unit)? = null
  /**
   * Compose state, unlike changed and onLeave, so composition that reads it updates on change.
   */
  internal var asking: Boolean by mutableStateOf(false)
  internal var released: Boolean by mutableStateOf(false)
  internal var defaultLeave: () -> Unit = {}

  /** Back out of the editor: immediate while [changed] is false, otherwise asks first. */
  fun leave(leave: () -> Unit) {
    // A repeat call while changed replaces any exit already parked.
    if (changed) { onLeave = leave; asking = true } else leave()
  }

  /** Like [leave] but for a handler that decides synchronously: returns true when the caller
   * may close now, false when it must not (the guard parks [defaultLeave] in [onLeave] and asks). */
  fun mayClose(): Boolean {
    if (!changed) return true
    // No exit is passed here, so defaultLeave is parked in its place.
    onLeave = defaultLeave
    asking = true
    return false
  }
}
