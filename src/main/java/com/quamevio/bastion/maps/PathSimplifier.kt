package com.quamevio.bastion.maps

/**
 * Ramer-Douglas-Peucker polyline simplification.
 */
object PathSimplifier {

    /**
     * @param epsilon perpendicular-distance tolerance, in the same units
     * as [points]' coordinates (degrees, for geographic
     * lng/lat) — near the equator 1 degree ≈ 111 km, so 0.00005 ≈ 5.6 m.
     */
    fun simplify(points: List<Pair<Double, Double>>, epsilon: Double): List<Pair<Double, Double>> {
        // Fewer than three points cannot be reduced, so the list is returned as given.
        if (points.size < 3) return points
        var maxDist = 0.0
        var index = 0
        // The endpoints are never candidates, so they are always kept.
        for (i in 1 until points.size - 1) {
            val d = perpendicularDistance(points[i], points[0], points.last())
            if (d > maxDist) {
                maxDist = d
                index = i
            }
        }
        return if (maxDist > epsilon) {
            // Both halves include points[index], which is why one copy is dropped below.
            val left = simplify(points.subList(0, index + 1), epsilon)
            val right = simplify(points.subList(index, points.size), epsilon)
            // Drop one copy of the shared split vertex.
            left.dropLast(1) + right
        } else {
            listOf(points.first(), points.last())
        }
    }

    private fun perpendicularDistance(
        p: Pair<Double, Double>,
        a: Pair<Double, Double>,
        b: Pair<Double, Double>,
    ): Double {
        val dx = b.first - a.first
        val dy = b.second - a.second
        // A closed path whose first and last points coincide has no line, so plain point distance
        // is used.
        if (dx == 0.0 && dy == 0.0) return Math.hypot(p.first - a.first, p.second - a.second)
        // t is not clamped, so this measures distance to the infinite line through a and b, not to
        // the segment.
        val t = ((p.first - a.first) * dx + (p.second - a.second) * dy) / (dx * dx + dy * dy)
        val projX = a.first + t * dx
        val projY = a.second + t * dy
        return Math.hypot(p.first - projX, p.second - projY)
    }
}
