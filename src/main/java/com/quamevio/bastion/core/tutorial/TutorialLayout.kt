/*
 * Finds a vertical band for the tutorial panel. Obstacles become gap-padded intervals, which are
 * swept top to bottom to collect the free corridors, and the tallest corridor is picked. Only the
 * vertical extent of each Rect is used, so horizontal position never matters.
 */
package com.quamevio.bastion.core.tutorial

import androidx.compose.ui.geometry.Rect
import kotlin.math.max

/**
 * Computes the vertical band where the tutorial panel can be placed without
 * overlapping the given obstacles. All coordinates share the same root space.
 */
object TutorialLayout {

    enum class Align { TOP, BOTTOM, CENTER }

    data class Band(val top: Float, val bottom: Float, val align: Align)

    /**
     * Decide where the panel may go. Obstacles are inflated by [gap] and sorted,
     * the free corridors between them are collected, and the largest one is
     * picked if it is at least [minHeight] tall.
     *
     * If no corridor is tall enough, the band ends above the highest obstacle in
     * the lower half of the screen (aligned to the bottom), or spans the whole
     * safe area centered when there is no such obstacle.
     *
     * @param screenHeight full root/screen height (same coordinate space).
     * @param safeTop / safeBottom clamp the usable window.
     * @param obstacles the controls to avoid.
     * @param target the target's rect, used to choose the alignment (null => center).
     * @param gap minimum clearance between panel and any obstacle.
     * @param minHeight smallest panel height that is acceptable.
     */
    fun band(
        screenHeight: Float,
        safeTop: Float,
        safeBottom: Float,
        obstacles: List<Rect>,
        target: Rect?,
        gap: Float,
        minHeight: Float
    ): Band {
        /**
         * The window is the safe area shrunk by gap on both ends, so even a band at its edges
         * keeps clearance.
         */
        val top = safeTop + gap
        val bottom = safeBottom - gap

        // Inflate obstacles and clamp inside [top, bottom]; keep non-empty ones.
        val gaps = obstacles.map { o ->
            val ot = (o.top - gap).coerceAtLeast(top)
            // Clamping leaves obstacles outside the window with an inverted interval, which the
            // filter drops; e.g. window 40..760, gap 8, obstacle 800..900 gives 792..760.
            val ob = (o.bottom + gap).coerceAtMost(bottom)
            ot to ob
        }.filter { it.second > it.first }
            .sortedBy { it.first }

        var cursor = top
        val free = mutableListOf<Pair<Float, Float>>()
        for ((start, end) in gaps) {
            if (start > cursor) free += cursor to start   // corridor BEFORE this obstacle
            // max keeps the cursor from moving back up for nested or overlapping intervals, so
            // they merge: 100..300 then 150..200 leaves cursor at 300.
            cursor = max(cursor, end)
        }
        /**
         * The trailing corridor; with no obstacles this is the whole window.
         */
        if (bottom > cursor) free += cursor to bottom

        /**
         * On ties maxByOrNull keeps the first, i.e. the highest corridor.
         */
        val best = free.maxByOrNull { it.second - it.first }

        if (best == null || best.second - best.first < minHeight) {
            // No corridor fits: end the band above the highest obstacle in the
            // lower half of the screen, else use the whole safe area centered.
            val lowest = obstacles
                .filter { it.top > screenHeight / 2f }
                .minOfOrNull { it.top }
            // This filter reads the raw obstacles, not the clamped intervals. The end is raised to
            // at least top + minHeight and then kept within the window, so the band can reach into
            // that obstacle when it sits high.
            if (lowest != null) return Band(top, (lowest - gap).coerceAtLeast(top + minHeight).coerceAtMost(bottom), Align.BOTTOM)
            return Band(top, bottom, Align.CENTER)
        }

        // Align toward the target: bands above it hug their bottom, bands below it their top.
        val t = when {
            target == null -> Align.CENTER
            // E.g. target 500..560 and best 100..480: the band lies fully above, so BOTTOM; a band
            // straddling the target gets CENTER.
            best.second <= target.top -> Align.BOTTOM
            best.first >= target.bottom -> Align.TOP
            else -> Align.CENTER
        }
        return Band(best.first, best.second, t)
    }
}
