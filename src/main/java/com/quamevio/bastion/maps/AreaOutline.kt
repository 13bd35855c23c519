package com.quamevio.bastion.maps

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/**
 * The OUTER BOUNDARY of an enclosed region, as a single silhouette — never the
 * raw stroke. A scribble that crosses itself still outlines as one simple region,
 * carving the doubled-over part down to the single edge that bounds the union, so
 * a heavily overlapped loop collapses to one outline instead of piling up into
 * visible concentric ghosts.
 *
 * Everything is computed in MERCATOR space, where map lines are straight, so a
 * straight stroke outlines as a straight line.
 */
object AreaOutline {

    /** Returns just the outer boundary as `(lat, lng)` pairs. */
    fun outer(latLngs: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        val pts = latLngs.map { (lat, lng) -> MercatorPoint(lng, mercY(lat)) }.dedupe()
        // A ring with fewer than 4 distinct points cannot cross itself. It, and any non-crossing
        // ring, is returned untouched, exactly as given.
        if (pts.size < 4 || !selfIntersects(pts)) return latLngs
        val simple = trace(pts) ?: return latLngs
        return simple.map { latOf(it.y) to it.x }
    }

    // --- Spherical Mercator ---------------------------------------------------

    /**
     * 2D point in Mercator space: [x] = longitude in degrees, [y] = the usual
     * spherical-Mercator y (`ln(tan(π/4 + φ/2))`), so a map line is a straight
     * segment here. Used only for planar intersection math; the final ring is
     * converted back to lat/lng before returning.
     */
    private data class MercatorPoint(val x: Double, val y: Double)

    private fun mercY(lat: Double): Double {
        // Clamp near the poles so the tangent never blows up.
        val clamped = lat.coerceIn(-85.0, 85.0)
        return ln(tan(Math.PI / 4 + Math.toRadians(clamped) / 2))
    }

    /**
     * This is the inverse of mercY, so latOf(mercY(lat)) == lat within the clamp, e.g. 0 maps to
     * 0.
     */
    private fun latOf(y: Double): Double = Math.toDegrees(2 * atan(exp(y)) - Math.PI / 2)

    private fun List<MercatorPoint>.dedupe(): List<MercatorPoint> {
        val out = mutableListOf<MercatorPoint>()
        for (p in this) if (out.isEmpty() || out.last() != p) out.add(p)
        // The ring is stored open; segments() wraps the last point back to the first.
        while (out.size > 1 && out.first() == out.last()) out.removeAt(out.lastIndex)
        return out
    }

    // --- Segment intersection -------------------------------------------------

    /**
     * Where segment 1 (a→b) crosses segment 2 (c→d): the parameter `t ∈ (0,1)`
     * along SEGMENT 1 (`point = a + t·(b-a)`), or null if they don't cross within
     * both segments' interiors. Segments that merely touch at an endpoint (joins,
     * the ring's closing corner) report no crossing — only a true intersection of
     * the curves counts, so normal closed polygons aren't mistaken for
     * self-intersecting. Interior-only means `u` is excluded at 0 too, so a segment
     * that merely starts on the other's edge counts once, not twice.
     */
    private fun intersectT(a: MercatorPoint, b: MercatorPoint, c: MercatorPoint, d: MercatorPoint): Double? {
        val rx = b.x - a.x; val ry = b.y - a.y
        val sx = d.x - c.x; val sy = d.y - c.y
        val denom = rx * sy - ry * sx
        // Parallel / collinear: no single crossing point (overlap isn't counted).
        if (abs(denom) < 1e-18) return null
        val t = ((c.x - a.x) * sy - (c.y - a.y) * sx) / denom
        val u = ((c.x - a.x) * ry - (c.y - a.y) * rx) / denom
        if (!(t > 1e-12 && t < 1 - 1e-12 && u > 1e-12 && u < 1 - 1e-12)) return null
        return t
    }

    private fun segments(pts: List<MercatorPoint>): List<Pair<MercatorPoint, MercatorPoint>> =
        pts.indices.map { i -> pts[i] to pts[(i + 1) % pts.size] }

    private fun selfIntersects(pts: List<MercatorPoint>): Boolean {
        val segs = segments(pts)
        // Starting at i + 2 skips the neighbouring segment, which only shares an endpoint.
        for (i in segs.indices) for (j in i + 2 until segs.size) {
            // Segment 0 and the last segment meet at the first point, so they are adjacent too.
            if (i == 0 && j == segs.lastIndex) continue // the ring's own closing edge
            if (intersectT(segs[i].first, segs[i].second, segs[j].first, segs[j].second) != null) return true
        }
        return false
    }

    /**
     * Splits the loop at every point it crosses itself, then walks the resulting
     * arrangement of sub-edges keeping the SHARPEST left bend at each junction. That
     * walk snakes along the outer face — the boundary of the union — and skips every
     * doubled-over lobe, yielding a simple ring around the whole region.
     */
    private fun trace(pts: List<MercatorPoint>): List<MercatorPoint>? {
        val segs = segments(pts)
        // Crossing parameters per segment, always including its two endpoints.
        val cuts = List(segs.size) { mutableListOf(0.0, 1.0) }
        for (i in segs.indices) {
            val (a, b) = segs[i]
            for (j in i + 1 until segs.size) {
                val (c, d) = segs[j]
                val ta = intersectT(a, b, c, d) ?: continue
                // intersectT only reports the parameter along its first segment, so it is called
                // again with the segments swapped to get the crossing's position along segment j
                // too. Both values are needed to cut both segments at the same point.
                val tb = intersectT(c, d, a, b) ?: continue
                cuts[i].add(ta); cuts[j].add(tb)
            }
        }

        // Sub-edges become a planar graph: unique crossing nodes + adjacency.
        val nodes = mutableListOf<MercatorPoint>()
        val index = HashMap<Pair<Long, Long>, Int>()
        fun node(p: MercatorPoint): Int {
            // Quantize for stable node identity (tolerant of float drift at crossings).
            val key = Math.rint(p.x * 1e9).toLong() to Math.rint(p.y * 1e9).toLong()
            return index.getOrPut(key) { nodes.add(p); nodes.lastIndex }
        }
        val adj = HashMap<Int, MutableSet<Int>>()
        for (i in segs.indices) {
            val (a, b) = segs[i]
            val ids = cuts[i].sorted().map { t ->
                node(MercatorPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t))
            }
            for (k in 0 until ids.lastIndex) {
                val u = ids[k]; val v = ids[k + 1]
                // Two cuts can round to the same node; skipping them keeps self-loops out of the
                // graph.
                if (u == v) continue
                adj.getOrPut(u) { mutableSetOf() }.add(v)
                adj.getOrPut(v) { mutableSetOf() }.add(u)
            }
        }

        // Start at the leftmost (then lowest) node, which lies on the outer face,
        // then walk by always taking the sharpest LEFT turn relative to the incoming
        // heading: atan2(cross, dot) is largest for the most leftward continuation,
        // so maximizing it picks that neighbour.
        val start = nodes.indices.minWithOrNull(compareBy({ nodes[it].x }, { nodes[it].y })) ?: return null
        val ring = mutableListOf(start)
        var prev = -1
        var cur = start
        var dirX = 0.0; var dirY = 1.0 // seed heading "north"
        var hops = 0
        // Each undirected edge appears twice in adj, so this equals the number of directed edges
        // plus 2. With 4 edges that is 8 + 2 = 10. The walk gives up and returns null rather than
        // looping forever.
        val maxHops = adj.values.sumOf { it.size } + 2
        while (hops++ < maxHops) {
            val p = nodes[cur]
            var best: Int? = null; var bestAngle = Double.NEGATIVE_INFINITY
            for (n in adj[cur] ?: emptySet()) {
                // Stepping back to the node just left is only allowed when it is the sole
                // neighbour. Otherwise the walk could bounce along one edge.
                if (n == prev && adj[cur]!!.size != 1) continue // never U-turn unless forced
                val ex = nodes[n].x - p.x; val ey = nodes[n].y - p.y
                val angle = atan2(dirX * ey - dirY * ex, dirX * ex + dirY * ey)
                if (best == null || bestAngle.compareTo(angle) < 0) { bestAngle = angle; best = n }
            }
            val next = best ?: return null // dead end — shouldn't happen on a closed loop
            // The returned ring is open: the start node is not repeated at the end.
            if (next == start) return ring.map { nodes[it] }
            dirX = nodes[next].x - p.x; dirY = nodes[next].y - p.y
            prev = cur; cur = next; ring.add(cur)
        }
        return null
    }
}
