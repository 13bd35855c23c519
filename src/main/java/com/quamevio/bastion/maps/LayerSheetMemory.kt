package com.quamevio.bastion.maps

/**
 * The last layer-sheet tab the user saw, kept for the process lifetime only.
 */
internal object LayerSheetMemory {
    /**
     * Holds MAPS until something assigns it during this process.
     */
    var lastTab = LayerSheetTab.MAPS
}
