package com.quamevio.bastion.library.readium

import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.FragmentManager
import org.readium.r2.navigator.epub.EpubNavigatorFragment

object ReadiumSession {
  /** Factory for navigator fragments; while it is null, [dropOrphanPages] removes them. */
  @Volatile
  var factory: FragmentFactory? = null

  /**
   * Removes every [EpubNavigatorFragment] left in [fragments] while no [factory] is set, so none of
   * them is kept around without a factory to build it.
   */
  fun dropOrphanPages(fragments: FragmentManager) {
    // A set factory can rebuild these fragments, so they are kept.
    if (factory != null) return
    val orphans = fragments.fragments.filterIsInstance<EpubNavigatorFragment>()
    if (orphans.isEmpty()) return
    // Runs at once, so the pages are gone before the caller goes on, and still runs after state is
    // saved.
    fragments.beginTransaction().apply { orphans.forEach(::remove) }.commitNowAllowingStateLoss()
  }
}
