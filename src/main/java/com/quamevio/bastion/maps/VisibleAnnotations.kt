/*
 * Suspending wrapper that passes layers and annotations to AnnotationOverlay.visibleShapes and
 * returns its result unchanged.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationLayerEntity

internal suspend fun visibleAnnotations(
    layers: List<AnnotationLayerEntity>,
    annotations: List<AnnotationEntity>,
): List<AnnotationEntity> = AnnotationOverlay.visibleShapes(layers, annotations)
