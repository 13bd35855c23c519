package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationType

/** A drawing tool for annotations, with the type it produces and its minimum vertex count. */
enum class AnnotationTool(val label: String, val type: AnnotationType, val minVertices: Int) {
    PIN("Pin", AnnotationType.PIN, 1),
    ROUTE("Route", AnnotationType.ROUTE, 2),
    POLYGON("Area", AnnotationType.POLYGON, 3),
    FREEHAND("Freehand", AnnotationType.FREEHAND, 2);

    /**
     * True only for ROUTE and POLYGON; FREEHAND is excluded though it needs two vertices.
     */
    val isMultiPoint: Boolean get() = this == ROUTE || this == POLYGON
}
