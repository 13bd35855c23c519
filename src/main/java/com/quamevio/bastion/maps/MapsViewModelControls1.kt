package com.quamevio.bastion.maps

import com.quamevio.bastion.maps.model.CoordinateFormat

/** Combines the map control values into a [MapsViewModel.Controls]. */
private fun controls(t: String, isSat: Boolean, recenter: String?, fmt: CoordinateFormat) =
    MapsViewModel.Controls(t, isSat, recenter, fmt)
