package app.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoordinateTextTest {

    @Test
    fun utmAndMgrsTexts() {
        val conv = CoordConverter()
        // On a central meridian the easting is the false easting; zone letters follow the bands.
        assertEquals("32N 500000 0", conv.toUtm(0.0, 9.0))
        assertEquals("33U 389918 5819699", conv.toUtm(52.516275, 13.377704))
        // South-west Norway belongs to the widened zone 32.
        assertEquals(32, CoordConverter.zoneOf(60.0, 5.0))

        val mgrs = MgrsFormatter()
        assertEquals("33UUU8991819699", mgrs.toMgrs(52.516275, 13.377704))
        mgrs.separator = " "
        // Even zones start the row letters at F.
        assertEquals("32N NF 00000 00000", mgrs.toMgrs(0.0, 9.0))
        assertEquals("56H LH 34900 52288", mgrs.toMgrs(-33.8568, 151.2153))
    }

    @Test
    fun parsedReferencesComeBackToTheirPlace() {
        val ll = DoubleArray(2)
        val mgrs = MgrsFormatter()
        mgrs.parse("33U UU 89918 19699", ll)
        assertEquals(52.516275, ll[0], 1e-4)
        assertEquals(13.377704, ll[1], 1e-4)
        // Southern hemisphere and short precision (100 m per digit pair).
        val ref = mgrs.toMgrs(-33.8568, 151.2153)
        mgrs.parseToLatLon(ref, ll)
        assertEquals(-33.8568, ll[0], 1e-4)
        assertEquals(151.2153, ll[1], 1e-4)
        assertTrue(mgrs.isValid("56HLH 345 509"))
        assertFalse(mgrs.isValid("33U UU 8990 719963"))

        CoordConverter().parse("33 U 389918 5819699", ll)
        assertEquals(52.516275, ll[0], 1e-4)
        assertEquals(13.377704, ll[1], 1e-4)
    }
}
