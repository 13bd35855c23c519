package com.quamevio.bastion.maps

/** One overflow-menu row: label, destructive flag and action. */
private class MenuLine(val label: String, val danger: Boolean = false, val action: () -> Unit)
