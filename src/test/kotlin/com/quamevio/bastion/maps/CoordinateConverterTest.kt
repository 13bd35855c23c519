package com.quamevio.bastion.maps

import com.quamevio.bastion.maps.model.CoordinateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CoordinateConverterTest {

    private fun assertNear(expected: Pair<Double, Double>, actual: Pair<Double, Double>?, tol: Double) {
        requireNotNull(actual)
        assertEquals(expected.first, actual.first, tol)
        assertEquals(expected.second, actual.second, tol)
    }

    @Test
    fun formatsAndParsesEachFormatBothWays() {
        val p = 38.8895 to -77.0352
        val dd = CoordinateConverter.format(p.first, p.second, CoordinateFormat.DD)
        val dms = CoordinateConverter.format(p.first, p.second, CoordinateFormat.DMS)
        val mgrs = CoordinateConverter.format(p.first, p.second, CoordinateFormat.MGRS)
        assertEquals(String.format(Locale.ROOT, "%.5f°, %.5f°", 38.8895, -77.0352), dd)
        assertEquals("38°53'22.2\"N 077°02'06.7\"W", dms)
        assertEquals("18S UJ 23486 06483", mgrs)
        assertNear(p, CoordinateConverter.parse("38.8895, -77.0352"), 1e-9)
        assertNear(p, CoordinateConverter.parse(dms), 1e-4)
        assertNear(p, CoordinateConverter.parse(mgrs), 2e-5)
        assertNear(p, CoordinateConverter.parse("18SUJ2348606483"), 2e-5)
        // Southern and eastern hemisphere, across the false northing.
        val sydney = -33.8568 to 151.2153
        assertNear(sydney, CoordinateConverter.parse(CoordinateConverter.toMgrs(sydney.first, sydney.second)), 2e-5)
        assertNear(sydney, CoordinateConverter.parse("33°51'24.5\"S 151°12'55.1\"E"), 1e-4)
    }

    @Test
    fun aCommaDecimalLocaleReadsItsOwnOutputBack() {
        val before = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            for (fmt in listOf(CoordinateFormat.DD, CoordinateFormat.DMS)) {
                assertNear(38.8895 to -77.0352, CoordinateConverter.parse(CoordinateConverter.format(38.8895, -77.0352, fmt)), 1e-4)
            }
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun polarAndUnreadableInput() {
        assertEquals("POLAR (UPS)", CoordinateConverter.toMgrs(85.0, 10.0))
        assertEquals("POLAR (UPS)", CoordinateConverter.format(-81.0, 10.0, CoordinateFormat.MGRS))
        assertNull(CoordinateConverter.parse("POLAR (UPS)"))
        assertNull(CoordinateConverter.parse("95, 10"))
        assertNull(CoordinateConverter.parse("61V ZZ 1 2"))
        assertNull(CoordinateConverter.parse(""))
    }
}
