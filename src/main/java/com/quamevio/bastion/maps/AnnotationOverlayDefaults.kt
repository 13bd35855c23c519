package com.quamevio.bastion.maps

/** Shared defaults for annotation overlay UI. */
internal object AnnotationOverlayDefaults {
    /**
     * Compile-time constant, inlined at each use site.
     */
    const val UNKNOWN_TYPE: String = "PIN"
}
