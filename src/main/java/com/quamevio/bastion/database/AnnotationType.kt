/*
 * Enumerates the four kinds of annotation geometry: freehand, polygon, route, pin.
 */
package com.quamevio.bastion.database

enum class AnnotationType {
    FREEHAND,
    POLYGON,
    ROUTE,
    PIN,
}
