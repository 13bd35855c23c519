/*
 * Resolves a key for a list index by passing items[index] to key; index must lie within items.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationEntity

private class AnnotationObjectKeySelector(
    private val key: (AnnotationEntity) -> Any?,
    private val items: List<AnnotationEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
