// Stand-in for the MapLibre gestures library's MoveGestureDetector: carries the last step of a pan.
package org.maplibre.android.gestures

class MoveGestureDetector internal constructor() {
    /** Travel of the last move event in pixels (previous minus current position). */
    var lastDistanceX: Float = 0f
        internal set
    var lastDistanceY: Float = 0f
        internal set
}
