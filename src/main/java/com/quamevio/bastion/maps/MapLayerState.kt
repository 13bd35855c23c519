/*
 * Holds one map package's render settings: visibility, opacity, stacking order and an optional
 * locked zoom.
 */
package com.quamevio.bastion.maps

/**
 * Per-package render state.
 */
data class MapLayerState(
    val pkgId: String,
    val visible: Boolean = true,
    val opacity: Float = 1f,
    val order: Int = 0,
    val lockZoom: Int? = null
) {
    companion object {
        /**
         * Produces a visible, fully opaque layer at the given order, leaving lockZoom null.
         */
        fun default(pkgId: String, order: Int) = MapLayerState(pkgId, true, 1f, order)
    }
}
