/*
 * Renders one annotation row for a given list index, looking the annotation up in items and wiring
 * row clicks to onSelect and its pin control to the pin and unpin callbacks keyed by annotation
 * id.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.maps.model.CoordinateFormat

private class AnnotationObjectItemContent(
    private val items: List<AnnotationEntity>,
    private val coordinateFormat: CoordinateFormat,
    private val onSelect: (AnnotationEntity) -> Unit,
    private val pinnedAnnotationIds: Set<String>,
    private val onPinAnnotation: (String, Boolean) -> Unit,
    private val onUnpinAnnotation: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items; every callback below captures this same annotation.
        val annotation = items[index]
        val fmt = coordinateFormat
        // Pinned state is read from pinnedAnnotationIds inside contentAfterClick, and nowPinned
        // from PinControl is passed on with the annotation id.
        AnnotationObjectRow(
            annotation = annotation,
            coordinateFormat = fmt,
            onClick = {
                onSelect(annotation)
            },
            contentAfterClick = {
                val pinned = annotation.id in pinnedAnnotationIds
                PinControl(
                    pinned = pinned,
                    onPinChange = { nowPinned -> onPinAnnotation(annotation.id, nowPinned) },
                    onUnpinMap = { onUnpinAnnotation(annotation.id) },
                )
            },
        )
    }
}
