// Stand-in for Readium's org.readium.r2.navigator.input: taps, drags and keys on the page. The
// patched navigator's TapEvent also carries the element under the finger.
package org.readium.r2.navigator.input

import android.graphics.PointF
import android.graphics.RectF
import org.readium.r2.shared.publication.services.content.Content

/** The element under a tap, in navigator-view pixels. */
data class TargetElement(val rect: RectF, val content: Content.Element)

data class TapEvent(val point: PointF, val targetElement: TargetElement? = null)

data class DragEvent(val type: Type, val start: PointF, val offset: PointF) {
    enum class Type { Start, Move, End }
}

data class KeyEvent(val type: Type, val keyCode: Int) {
    enum class Type { Down, Up }
}

interface InputListener {
    fun onTap(event: TapEvent): Boolean = false
    fun onDrag(event: DragEvent): Boolean = false
    fun onKey(event: KeyEvent): Boolean = false
}
