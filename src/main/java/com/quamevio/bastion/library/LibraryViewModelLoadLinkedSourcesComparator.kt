/*
 * Sorts linked sources alphabetically by label, without regard to letter case.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.library.LibraryViewModel.LinkedSource
import java.util.Comparator

class LibraryViewModelLoadLinkedSourcesComparator : Comparator<LinkedSource> {
    override fun compare(
        a: LinkedSource,
        b: LinkedSource
    ): Int {
        val aLower = a.label.lowercase()
        val bLower = b.label.lowercase()
        // Labels that differ only in case compare as equal and return zero.
        return compareValues(aLower, bLower)
    }
}
