/*
 * Orders documents newest import first, because b's importedAt is compared against a's.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.DocumentEntity

class ImportedDescendingComparator : Comparator<DocumentEntity> {
    override fun compare(a: DocumentEntity, b: DocumentEntity) = compareValues(b.importedAt, a.importedAt)
}
