/*
 * Fixed set of annotation marker icons, each tying a stored token to a display label and a
 * drawable, with lookup by token that falls back to the pin.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.R

/** A single token-driven annotation marker. The token is the identifier stored in the row/GeoJSON;
 *  [res] is the drawable for the marker's glyph. */
enum class AnnotationIcon(val token: String, val displayName: String, val res: Int) {
    /**
     * Tokens are what rows and exported GeoJSON store, so renaming one makes existing rows resolve
     * to the default.
     */
    PIN("pin", "Marker", R.drawable.ic_annot_pin),
    FLAG("flag", "Flag", R.drawable.ic_annot_flag),
    STAR("star", "Star", R.drawable.ic_annot_star),
    WARNING("warning", "Warning", R.drawable.ic_annot_warning),
    DOT("dot", "Dot", R.drawable.ic_annot_dot),
    CROSS("cross", "Cross", R.drawable.ic_annot_cross),
    TARGET("target", "Target", R.drawable.ic_annot_target),
    PERSON("person", "Person", R.drawable.ic_annot_person),
    SKULL("skull", "Skull & bones", R.drawable.ic_annot_skull),
    HOUSE("house", "House", R.drawable.ic_annot_house),
    TENT("tent", "Tent", R.drawable.ic_annot_tent),
    VEHICLE("vehicle", "Vehicle", R.drawable.ic_annot_vehicle),
    BUILDING("building", "Building", R.drawable.ic_annot_building),
    SQUARE("square", "Square", R.drawable.ic_annot_square);

    companion object {
        val DEFAULT = PIN
        /**
         * Matching is exact and case-sensitive, so null, an unknown token or "Flag" all resolve to
         * PIN.
         */
        fun fromToken(token: String?): AnnotationIcon =
            token?.let { t -> entries.firstOrNull { it.token == t } } ?: DEFAULT
    }
}
