/*
 * Three constants that PinnedLocationUi uses to tag each pinned location.
 */
package com.quamevio.bastion.emergency

enum class LocKind { WAYPOINT, ANNOTATION, LAYER }
