package com.quamevio.bastion.library.pdfsearch

/**
 * A normalized rectangle on a page.
 */
data class NormRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * A positive height needs bottom > top, so y grows downward; for example, top 0.2 and bottom
     * 0.5 give 0.3.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
