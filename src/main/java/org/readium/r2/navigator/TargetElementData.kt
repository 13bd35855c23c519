/*
 * Holds the description of a page element that JavaScript reports as JSON (its tag, optional
 * markup and source, caption, accessibility label, CSS selector and bounding rectangle), with a
 * factory that builds it from that JSON.
 */
package org.readium.r2.navigator

import android.graphics.RectF
import org.json.JSONObject
import org.readium.r2.navigator.extensions.optRectF
import org.readium.r2.shared.extensions.optNullableString

public data class TargetElementData(
    val tag: String,
    val html: String?,
    val src: String?,
    val rect: RectF,
    val accessibilityLabel: String?,
    val caption: String?,
    val cssSelector: String?,
) {
    public companion object {
        /**
         * Factory method to create a [TargetElementData] from the JS data.
         */
        public fun fromJSONObject(json: JSONObject?): TargetElementData? {
            if (json == null) {
                return null
            }

            // A missing tag or a missing rect makes the whole result null; the `return null`
            // inside the constructor arguments exits the factory, not just that argument.
            val tag = json.optNullableString("tag") ?: return null
            return TargetElementData(
                tag = tag,
                html = json.optNullableString("html"),
                src = json.optNullableString("src"),
                rect = json.optRectF("rect") ?: return null,
                accessibilityLabel = json.optNullableString("accessibilityLabel"),
                caption = json.optNullableString("caption"),
                cssSelector = json.optNullableString("cssSelector"),
            )
        }
    }
}
