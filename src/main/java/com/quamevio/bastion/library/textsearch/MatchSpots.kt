package com.quamevio.bastion.library.textsearch

import androidx.compose.ui.text.TextLayoutResult

/** Where each laid-out item's [TextLayoutResult] is, measured as it renders. */
class MatchSpots {
  private val layouts = hashMapOf<Int, TextLayoutResult>()

  fun laidOut(index: Int, layout: TextLayoutResult) {
    // A relayout of the same item replaces its earlier layout.
    layouts[index] = layout
  }

  /** Top of the line a [match] sits on, or null until its item has been laid out. */
  fun lineTop(match: TextSearchMatch): Float? {
    val layout = layouts[match.item] ?: return null
    // Clamped so a match past the laid-out text still maps to a line; an offset equal to the
    // length is allowed.
    val offset = match.start.coerceIn(0, layout.layoutInput.text.length)
    return layout.getLineTop(layout.getLineForOffset(offset))
  }
}
