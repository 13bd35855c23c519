package com.quamevio.bastion.maps

/** The modes for moving an item to a new location. */
enum class MoveMode { FINE, REPLACE, COORDS }
