/*
 * Turns a list index into a content type by looking up the item and applying contentType.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationEntity

private class AnnotationObjectContentTypeSelector(
    private val contentType: (AnnotationEntity) -> Any?,
    private val items: List<AnnotationEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
