/*
 * Orders contour band specs by minZoom, for sorting.
 */
package com.quamevio.bastion.maps

import java.util.Comparator

class ContourBandMinZoomComparator : Comparator<MBTilesProvider.ContourBandSpec> {

    override fun compare(
        first: MBTilesProvider.ContourBandSpec,
        second: MBTilesProvider.ContourBandSpec
    ): Int {

        // Ascending order: minZoom 3 sorts before minZoom 8; ties return 0.
        return compareValues(first.minZoom, second.minZoom)

    }

}
