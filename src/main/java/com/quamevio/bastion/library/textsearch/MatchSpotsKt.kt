@file:JvmName("MatchSpotsKt")

package com.quamevio.bastion.library.textsearch

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

/** Fraction of the viewport height left above a revealed match's line. */
const val MATCH_LINE_AT = 1f / 3f

/**
 * Puts [match] on screen with its line sitting a third of the way down the viewport. After
 * [scrollToItem][LazyListState.scrollToItem] the item is composed and its text laid out, so after a
 * frame its line is known.
 *
 * Waits up to 10 frames for the line and then gives up, leaving the list at the start of the
 * match's item.
 */
suspend fun LazyListState.reveal(match: TextSearchMatch, spots: MatchSpots) {
  scrollToItem(match.item)
  repeat(10) {
    val lineTop = spots.lineTop(match)
    // A zero viewport height means the list has not been measured yet, so the target would be
    // wrong.
    if (lineTop != null && layoutInfo.viewportSize.height > 0) {
      // E.g. line top 900 in a 1200 viewport: 900 - 400 = 500 px into the item.
      val target = (lineTop - layoutInfo.viewportSize.height * MATCH_LINE_AT).toInt()
      // At zero or below, the line is already at or above the third mark with the item at the top.
      if (target > 0) scrollToItem(match.item, target)
      return
    }
    withFrameNanos { }
  }
}
