package com.quamevio.bastion.library

import com.quamevio.bastion.database.DocumentEntity

/** Last-opened newest-first. Nulls (never opened) sink to the end. */
class LastOpenedDescendingComparator : Comparator<DocumentEntity> {
    /**
     * Passing b before a gives descending order; null maps to 0L, tying with zero.
     */
    override fun compare(a: DocumentEntity, b: DocumentEntity) =
        compareValues(b.lastOpenedAt ?: 0L, a.lastOpenedAt ?: 0L)
}
