/*
 * Orders documents by title ignoring case, so Apple and apple compare equal.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.DocumentEntity

class TitleComparator : Comparator<DocumentEntity> {
    override fun compare(a: DocumentEntity, b: DocumentEntity) =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
