/*
 * Lists the two layer-sheet tabs, each with its display label.
 */
package com.quamevio.bastion.maps

internal enum class LayerSheetTab(val label: String) { MAPS("Map layers"), ANNOTATIONS("Annotations") }
