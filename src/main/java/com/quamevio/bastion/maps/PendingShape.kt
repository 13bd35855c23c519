package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationType

/**
 * A drawn shape not yet saved: its annotation type and geometry JSON.
 */
data class PendingShape(val type: AnnotationType, val geometryJson: String)
