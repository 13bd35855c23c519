/*
 * Orders documents ascending by the name of each document's format.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.DocumentEntity

class FormatComparator : Comparator<DocumentEntity> {
    override fun compare(a: DocumentEntity, b: DocumentEntity) = compareValues(a.format.name, b.format.name)
}
