// Stand-in for Readium's navigator JSON helper (a rect as {x, y, width, height} or {left, top, right, bottom}).
package org.readium.r2.navigator.extensions

import android.graphics.RectF
import org.json.JSONObject

fun JSONObject.optRectF(name: String): RectF? {
    val o = optJSONObject(name) ?: return null
    return if (o.has("width")) {
        val x = o.optDouble("x", o.optDouble("left", 0.0)).toFloat()
        val y = o.optDouble("y", o.optDouble("top", 0.0)).toFloat()
        RectF(x, y, x + o.optDouble("width", 0.0).toFloat(), y + o.optDouble("height", 0.0).toFloat())
    } else {
        RectF(o.optDouble("left", 0.0).toFloat(), o.optDouble("top", 0.0).toFloat(),
            o.optDouble("right", 0.0).toFloat(), o.optDouble("bottom", 0.0).toFloat())
    }
}
