package com.quamevio.bastion.library

/** Builds a Selection from the four combined selection values. */
internal fun selectionOf(
    ids: Set<String>,
    primaryIds: Set<String>,
    selecting: Boolean,
    pinnedIds: Set<String>,
) = LibraryViewModel.Selection(ids, primaryIds, selecting, pinnedIds)
