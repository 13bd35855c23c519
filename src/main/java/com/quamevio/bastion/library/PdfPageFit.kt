package com.quamevio.bastion.library

/**
 * Page size rules.
 */
object PdfPageFit {

    /**
     * How a page's size settles inside an available space.
     *
     * The space is always the width; a viewport that knows its height may also pass one,
     * in which case the size becomes the widest page that fits *both*. A height of
     * Int.MAX_VALUE (or none) is treated as unbounded, so the page simply fills the width.
     * A dimension too odd to ask about (unmeasured viewport, unloaded page) returns the
     * space itself.
     */
    fun fit(pageW: Int, pageH: Int, spaceW: Int, spaceH: Int): Pair<Float, Float> {
        // A zero page height would divide by zero below. spaceH passes through unchanged,
        // Int.MAX_VALUE included.
        if (pageW <= 0 || pageH <= 0 || spaceW <= 0) {
            return spaceW.toFloat() to spaceH.toFloat()
        }

        val aspect = pageW.toFloat() / pageH

        // Fill the width, unless that runs the page off the bottom — then fill the height.
        val width = if (spaceH > 0 && spaceH != Int.MAX_VALUE && aspect < spaceW.toFloat() / spaceH) {
            // A 600×800 page has aspect 0.75. In a 1000×1000 space it gets width 750 and height
            // 1000.
            spaceH * aspect
        } else {
            spaceW.toFloat()
        }

        return width to width / aspect
    }
}
