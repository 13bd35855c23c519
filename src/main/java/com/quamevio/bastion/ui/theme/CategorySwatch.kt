package com.quamevio.bastion.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed 8-color accent palette for category badges.
 *
 * A swatch is identified by its token, which is the enum's `name`.
 */
enum class CategorySwatch(val color: Color, val displayName: String) {
    CRIMSON(CatCrimson, "Crimson"),
    RUST(CatRust, "Rust"),
    OLIVE(CatOlive, "Olive"),
    FOREST(CatForest, "Forest"),
    TEAL(CatTeal, "Teal"),
    AZURE(CatAzure, "Azure"),
    VIOLET(CatViolet, "Violet"),
    SLATE(CatSlate, "Slate");

    companion object {
        /**
         * Exact, case-sensitive match on the enum name; null or unknown tokens give null, so
         * renaming a constant orphans stored tokens.
         */
        fun fromToken(token: String?): CategorySwatch? =
            token?.let { id -> entries.firstOrNull { it.name == id } }
    }
}
