package com.quamevio.bastion.maps

import com.quamevio.bastion.maps.model.CoordinateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Converts, formats and parses geographic coordinates between three display
 * systems:
 *
 *  - **DD** – decimal degrees, e.g. `37.75000°, -122.41940°`
 *  - **DMS** – degrees / minutes / seconds, e.g. `37°45'00.0"N 122°25'09.8"W`
 *  - **MGRS** – Military Grid Reference System, e.g. `10S EG 12345 67890`
 *
 * MGRS is computed from scratch with the WGS84 ellipsoid:
 * lat/lng → UTM (transverse Mercator) → 100 km easting/northing square
 * (latitude band + 100 km column/row identifiers) → digit pairs.
 *
 * All formats use the **WGS84** datum. This object only produces and consumes
 * the compact strings.
 *
 * Stateless and side‑effect free, so it is safe to call from any thread.
 */
object CoordinateConverter {

    /**
     * Multiply by RAD to turn radians into degrees, and by DEG to turn degrees into radians.
     */
    private const val RAD = 180.0 / Math.PI
    private const val DEG = Math.PI / 180.0

    // WGS84 ellipsoid constants.
    private const val A = 6_378_137.0
    private const val F = 1.0 / 298.257223563
    private val E2 = F * (2.0 - F)
    private val EP2 = E2 / (1.0 - E2)
    private const val K0 = 0.9996

    /** Latitude bands. Each spans eight degrees, excluding I and O. */
    private const val LAT_BANDS = "CDEFGHJKLMNPQRSTUVWXX"

    /** 100 km column letter sets, repeating with period 3 across UTM zones. */
    private val COL_SETS = arrayOf("ABCDEFGH", "JKLMNPQR", "STUVWXYZ")

    /** 100 km row letters: odd zones use the first set, even zones the second. */
    private const val ROW_ODD = "ABCDEFGHJKLMNPQRSTUV"
    private const val ROW_EVEN = "FGHJKLMNPQRSTUVABCDE"

    /**
     * Marker for points outside UTM coverage (south of 80°S or north of 84°N),
     * which fall under the Universal Polar Stereographic grid. The UPS
     * projection is not run, so such points get this note instead of a
     * fabricated grid reference.
     */
    const val POLAR_REGION = "POLAR (UPS)"

    // ---------------------------------------------------------------------
    //  Formatting
    // ---------------------------------------------------------------------

    /** Format a point in [fmt]. */
    fun format(lat: Double, lng: Double, fmt: CoordinateFormat): String = when (fmt) {
        CoordinateFormat.DD -> toDecimalDegrees(lat, lng)
        CoordinateFormat.DMS -> toDms(lat, lng)
        CoordinateFormat.MGRS -> toMgrs(lat, lng)
    }

    /** e.g. `37.75000°, -122.41940°`. */
    fun toDecimalDegrees(lat: Double, lng: Double, decimals: Int = 5): String =
        "${"%.${decimals}f".format(Locale.ROOT, lat)}°, " +
            "${"%.${decimals}f".format(Locale.ROOT, lng)}°"

    /** e.g. `37°45'00.0"N 122°25'09.8"W`. */
    fun toDms(lat: Double, lng: Double): String =
        "${dmsComponent(abs(lat), 2)}${if (lat >= 0) "N" else "S"} " +
            "${dmsComponent(abs(lng), 3)}${if (lng >= 0) "E" else "W"}"

    /**
     * [value] must be non-negative; the callers pass abs() and the hemisphere letter carries the
     * sign.
     */
    private fun dmsComponent(value: Double, degWidth: Int): String {
        var d = value.toInt()
        val minutes = (value - d) * 60.0
        var m = minutes.toInt()
        var s = (minutes - m) * 60.0
        // Normalize carry (e.g. 59.96 s rounds to 60.0).
        if (s >= 59.95) {
            // At or above 59.95 the seconds would print as "60.0" under %04.1f, so they roll into
            // the minute. 59.94 stays and prints 59.9.
            s = 0.0
            m += 1
        }
        // The minute reaches 60 only through the seconds carry, e.g. 37°59'59.97" becomes
        // 38°00'00.0".
        if (m >= 60) {
            m -= 60
            d += 1
        }
        return "%0${degWidth}d°%02d'%04.1f\"".format(Locale.ROOT, d, m, s)
    }

    /**
     * Convert to an MGRS grid reference. [precision] is the number of digits per
     * easting/northing component in the 100 km square (1–5); the default of 5
     * gives 1 m resolution. Inside the valid latitude band (80°S–84°N) the
     * conversion uses the UTM transverse-Mercator math below. Outside that band
     * the point is in the polar regions, which fall under the Universal Polar
     * Stereographic grid rather than UTM — the UPS projection is not run, so
     * the [POLAR_REGION] marker is returned instead.
     */
    fun toMgrs(lat: Double, lng: Double, precision: Int = 5): String {
        // Bounds are inclusive, so exactly 80°S and 84°N still get a UTM reference.
        if (lat < -80.0 || lat > 84.0) return POLAR_REGION

        val u = latLngToUtm(lat, lng)
        val band = latBand(lat)

        // 100 km square column: columns only run 1..8 within a UTM zone.
        val colSet = COL_SETS[(u.zone - 1) % 3]
        val colIdx = (floor(u.easting / 100_000.0).toInt() - 1).coerceIn(0, colSet.length - 1)
        val col = colSet[colIdx]

        // 100 km square row: rows alternate sets for odd/even zones.
        val rowSet = if (u.zone % 2 == 1) ROW_ODD else ROW_EVEN
        // Southern northings carry the 10,000,000 m false northing. That is 100 squares, a
        // multiple of 20, so the offset doesn't shift the row letter.
        val row = rowSet[floor(u.northing / 100_000.0).toInt() % rowSet.length]

        val p = precision.coerceIn(1, 5)
        val divisor = 10.0.pow(5 - p).toInt()
        // Digits are truncated, not rounded, so the reference names the square holding the point:
        // easting 412,345.6 at precision 3 gives 12345 / 100 = 123. padStart keeps leading zeros,
        // e.g. 7 becomes 007.
        val e = ((u.easting % 100_000.0).toInt() / divisor).toString().padStart(p, '0')
        val n = ((u.northing % 100_000.0).toInt() / divisor).toString().padStart(p, '0')

        return "${u.zone}$band $col$row $e $n"
    }

    // ---------------------------------------------------------------------
    //  Parsing
    // ---------------------------------------------------------------------

    /**
     * Parse a coordinate in any of the supported display formats. Returns
     * `(lat, lng)` or null if the text is not a recognized coordinate. Polar
     * (UPS) grid references are not parseable and also return null.
     */
    fun parse(text: String): Pair<Double, Double>? {
        val t = text.trim()
        if (t.isEmpty()) return null
        // The first parser to return non-null wins.
        return fromMgrs(t) ?: parseDms(t) ?: parseDecimal(t)
    }

    private val DECIMAL = Regex(
        """^\s*([NS])?\s*(-?\d+(?:\.\d+)?)\s*°?\s*([NS])?\s*[,;\s]\s*([EW])?\s*(-?\d+(?:\.\d+)?)\s*°?\s*([EW])?\s*$""",
        RegexOption.IGNORE_CASE,
    )

    private fun parseDecimal(t: String): Pair<Double, Double>? {
        val m = DECIMAL.find(t) ?: return null
        var lat = m.groupValues[2].toDouble()
        var lng = m.groupValues[5].toDouble()
        // Prefix and suffix letters are joined, so only a single S counts; with both given (e.g.
        // "S 37 S") the sign stays as typed. abs() keeps "-37 S" at -37 instead of flipping it
        // back.
        if ("${m.groupValues[1]}${m.groupValues[3]}".equals("S", ignoreCase = true)) lat = -abs(lat)
        if ("${m.groupValues[4]}${m.groupValues[6]}".equals("W", ignoreCase = true)) lng = -abs(lng)
        // Checked after the hemisphere sign is applied, so "95 S" is rejected just like 95.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return lat to lng
    }

    private val DMS_PART = Regex(
        """(\d+)\s*°\s*(\d+)\s*['′]\s*(\d+(?:\.\d+)?)\s*(?:["″]|'')?\s*([NSEW])""",
        RegexOption.IGNORE_CASE,
    )

    private fun parseDms(t: String): Pair<Double, Double>? {
        val parts = DMS_PART.findAll(t).toList()
        // Exactly one latitude part and one longitude part are expected; a lone part or a third
        // match fails.
        if (parts.size != 2) return null
        var lat: Double? = null
        var lng: Double? = null
        for (p in parts) {
            val deg = p.groupValues[1].toDouble()
            val min = p.groupValues[2].toInt()
            val sec = p.groupValues[3].toDouble()
            val hem = p.groupValues[4].uppercase()
            if (min >= 60 || sec >= 60.0) return null
            val v = deg + min / 60.0 + sec / 3600.0
            // The letter, not the order, picks the axis, so the longitude may come first. Two N
            // parts leave lng null and the parse fails below.
            when (hem) {
                "N" -> lat = v
                "S" -> lat = -v
                "E" -> lng = v
                "W" -> lng = -v
            }
        }
        val la = lat ?: return null
        val lo = lng ?: return null
        if (la !in -90.0..90.0 || lo !in -180.0..180.0) return null
        return la to lo
    }

    private val MGRS = Regex(
        """^(\d{1,2})([C-HJ-NP-X])\s*([A-HJ-NP-Z])([A-HJ-NP-V])\s*(\d+)\s*(\d*)$""",
        RegexOption.IGNORE_CASE,
    )

    /** Parse an MGRS grid reference into `(lat, lng)`. Null if not a valid MGRS. */
    fun fromMgrs(text: String): Pair<Double, Double>? {
        val t = text.trim().uppercase()
        val m = MGRS.find(t) ?: return null
        // The regex alone allows 0 and up to 99, so the zone range is checked here.
        val zone = m.groupValues[1].toInt().takeIf { it in 1..60 } ?: return null
        val band = m.groupValues[2][0]
        val col = m.groupValues[3][0]
        val row = m.groupValues[4][0]
        val eDigits: String
        val nDigits: String
        if (m.groupValues[6].isNotEmpty()) {
            eDigits = m.groupValues[5]
            nDigits = m.groupValues[6]
        } else {
            val all = m.groupValues[5]
            // Without a separating space the run is split in half: "1234567890" gives easting
            // 12345 and northing 67890.
            if (all.length % 2 != 0) return null
            eDigits = all.take(all.length / 2)
            nDigits = all.drop(all.length / 2)
        }
        if (eDigits.length != nDigits.length || eDigits.length !in 1..5) return null

        // Scales digits up to metres: 3 digits give 100, so "123" means 12,300 m into the square.
        val scale = 10.0.pow(5 - eDigits.length)
        // The column letter must belong to this zone's set; a letter from another set fails.
        val colIdx = COL_SETS[(zone - 1) % 3].indexOf(col).takeIf { it >= 0 } ?: return null
        val rowSet = if (zone % 2 == 1) ROW_ODD else ROW_EVEN
        val rowIdx = rowSet.indexOf(row).takeIf { it >= 0 } ?: return null

        // Northing is ambiguous modulo 2,000,000 m within the band (it wraps
        // every ~2000 km). Resolve it to the position nearest the band's
        // southern edge using the zone's central meridian. Using the center of
        // the reference square makes the round-trip error ≤ half the square size.
        val easting = (colIdx + 1) * 100_000.0 + eDigits.toDouble() * scale + scale / 2.0
        var northing = rowIdx * 100_000.0 + nDigits.toDouble() * scale + scale / 2.0

        val bandIdx = LAT_BANDS.indexOf(band).takeIf { it >= 0 } ?: return null
        // Bands start at 80°S and step 8°. indexOf returns the first X, so band X resolves from
        // 72°N.
        val bandLat0 = -80.0 + bandIdx * 8.0
        val north = bandLat0 >= 0.0

        // Central meridian of the zone: zone 10 gives -123°.
        val cmLng = (zone - 1) * 6 - 180 + 3.0
        val cmNorthing = latLngToUtm(bandLat0, cmLng).northing
        // Row letters repeat every 2,000 km, so step up by that period until the northing is no
        // more than 100 km south of the band's southern edge.
        while (northing < cmNorthing - 100_000.0) northing += 2_000_000.0

        return utmToLatLng(Utm(zone, north, easting, northing))
    }

    // ---------------------------------------------------------------------
    //  UTM ↔ lat/lng (transverse Mercator, WGS84)
    // ---------------------------------------------------------------------

    data class Utm(
        val zone: Int,
        val hemisphereNorth: Boolean,
        val easting: Double,
        val northing: Double,
    )

    /**
     * Latitudes 72°N to 84°N all map to X: index 19 covers 72–80 and index 20 covers 80–88, which
     * holds 80–84.
     */
    private fun latBand(lat: Double): Char = LAT_BANDS[(floor((lat + 80.0) / 8.0).toInt()).coerceIn(0, LAT_BANDS.length - 1)]

    /** UTM forward projection (transverse Mercator series on WGS84). */
    fun latLngToUtm(lat: Double, lng: Double): Utm {
        val zone = utmZone(lat, lng)
        val phi = lat * DEG
        val deltaLambda = lng * DEG - ((zone - 1) * 6 - 180 + 3) * DEG
        val cosPhi = cos(phi)

        val n = A / sqrt(1.0 - E2 * sin(phi).pow(2.0))
        val t = tan(phi).pow(2.0)
        val c = EP2 * cosPhi.pow(2.0)
        val aarr = deltaLambda * cosPhi

        val m = meridianArc(phi)

        // The 500,000 m false easting puts the central meridian mid-zone and keeps eastings
        // positive.
        val easting = K0 * n * (
            aarr + (1 - t + c) * aarr.pow(3.0) / 6.0 +
                (5 - 18 * t + t * t + 72 * c - 58 * EP2) * aarr.pow(5.0) / 120.0
            ) + 500_000.0

        var northing = K0 * (
            m + n * tan(phi) *
                (aarr.pow(2.0) / 2.0 +
                    (5 - t + 9 * c + 4 * c * c) * aarr.pow(4.0) / 24.0 +
                    (61 - 58 * t + t * t + 600 * c - 330 * EP2) * aarr.pow(6.0) / 720.0)
            )
        // Southern points get the 10,000,000 m false northing so northings stay positive; the
        // equator counts as north.
        if (lat < 0) northing += 10_000_000.0

        return Utm(zone, lat >= 0.0, easting, northing)
    }

    /** Inverse UTM projection via the footpoint latitude. */
    fun utmToLatLng(utm: Utm): Pair<Double, Double> {
        val x = utm.easting - 500_000.0
        // Removes the southern false northing that latLngToUtm adds.
        val y = if (utm.hemisphereNorth) utm.northing else utm.northing - 10_000_000.0

        val lngOrigin = (utm.zone - 1) * 6 - 180 + 3
        val e1 = (1 - sqrt(1 - E2)) / (1 + sqrt(1 - E2))

        val m = y / K0
        val mu = m / (A * (1 - E2 / 4.0 - 3.0 * E2 * E2 / 64.0 - 5.0 * E2 * E2 * E2 / 256.0))

        val phi1 = mu +
            (3.0 * e1 / 2.0 - 27.0 * e1.pow(3.0) / 32.0) * sin(2.0 * mu) +
            (21.0 * e1 * e1 / 16.0 - 55.0 * e1.pow(4.0) / 32.0) * sin(4.0 * mu) +
            (151.0 * e1.pow(3.0) / 96.0) * sin(6.0 * mu) +
            (1097.0 * e1.pow(4.0) / 512.0) * sin(8.0 * mu)

        val c1 = EP2 * cos(phi1).pow(2.0)
        val t1 = tan(phi1).pow(2.0)
        val n1 = A / sqrt(1.0 - E2 * sin(phi1).pow(2.0))
        val r1 = A * (1.0 - E2) / (1.0 - E2 * sin(phi1).pow(2.0)).pow(1.5)
        val dd = x / (n1 * K0)

        val lat = phi1 - (n1 * tan(phi1) / r1) *
            (dd * dd / 2.0 -
                (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * dd.pow(4.0) / 24.0 +
                (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * dd.pow(6.0) / 720.0)

        val lngOffset = (
            dd -
                (1 + 2 * t1 + c1) * dd.pow(3.0) / 6.0 +
                (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * dd.pow(5.0) / 120.0
            ) / cos(phi1)

        // lngOrigin is already in degrees; only the offset is converted from radians.
        return lat * RAD to lngOrigin + lngOffset * RAD
    }

    /** Meridian arc length from the equator to the given (radian) latitude. */
    private fun meridianArc(phi: Double): Double {
        val a = E2
        return A * (
            (1.0 - a / 4.0 - 3.0 * a * a / 64.0 - 5.0 * a * a * a / 256.0) * phi -
                (3.0 * a / 8.0 + 3.0 * a * a / 32.0 + 45.0 * a * a * a / 1024.0) * sin(2.0 * phi) +
                (15.0 * a * a / 256.0 + 45.0 * a * a * a / 1024.0) * sin(4.0 * phi) -
                (35.0 * a * a * a / 3072.0) * sin(6.0 * phi)
            )
    }

    /** Standard UTM zone, with the usual Norway / Svalbard exceptions. */
    private fun utmZone(lat: Double, lng: Double): Int {
        // The % 60 folds 180° back into zone 1: floor(360 / 6) = 60, then 0, then zone 1.
        var zone = floor((lng + 180.0) / 6.0).toInt() % 60 + 1
        // Zone 32 is widened over 3°E–12°E between 56°N and 64°N; both bounds are inclusive.
        if (lat in 56.0..64.0 && lng in 3.0..12.0) zone = 32
        if (lat in 72.0..84.0) {
            zone = when {
                // Ranges overlap at 9, 21 and 33; the first matching branch wins, so a boundary
                // longitude goes to the western zone.
                lng in 0.0..9.0 -> 31
                lng in 9.0..21.0 -> 33
                lng in 21.0..33.0 -> 35
                lng in 33.0..42.0 -> 37
                else -> zone
            }
        }
        return zone
    }
}
