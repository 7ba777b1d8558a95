/*
 * Checks the text that DistanceUnits produces for distances, speeds, altitudes, bearings and
 * durations under each unit setting. It also checks how TimeFormatter parses timestamps and writes
 * them in UTC, and the rounding helpers of MathUtils. The unit system and compass unit are set
 * through static calls, so each test sets what it needs and resetUnits restores metric and degrees
 * afterwards.
 */
package app.geo

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.ParseException

@RunWith(RobolectricTestRunner::class)
class UnitFormattingTest {

    @After
    fun resetUnits() {
        DistanceUnits.setDistanceUnit(DistanceUnits.METRIC)
        DistanceUnits.setCompassUnit(DistanceUnits.COMPASS_DEGREES)
    }

    @Test
    fun distancesFollowTheChosenUnitSystem() {
        DistanceUnits.setDistanceUnit(DistanceUnits.METRIC)
        assertEquals("850 m", DistanceUnits.convert(850.0, null).format(null))
        // Metric distances keep three significant digits: 1234 m gives 1.23 km and 12345 m gives
        // 12.3 km.
        assertEquals("1.23 km", DistanceUnits.convert(1234.0, null).format(null))
        assertEquals("12.3 km", DistanceUnits.convert(12345, null).format(null))
        assertEquals("1.2 km", DistanceUnits.convert(1234.0, true, null).format(null))
        // 10 m/s times 3.6 gives 36 km/h; under imperial the same speed is 22.37 mph, shown as 22.
        assertEquals("36 km/h", DistanceUnits.formatSpeed(10f, false, true, null).format(null))

        DistanceUnits.setDistanceUnit(DistanceUnits.IMPERIAL)
        // 100 m is 328.08 ft and 1000 m is 3280.8 ft, so these distances and altitudes are shown
        // in whole feet.
        assertEquals("328 ft", DistanceUnits.convert(100.0, null).format(null))
        assertEquals("2.50 mi", DistanceUnits.convert(1609.344 * 2.5, null).format(null))
        assertEquals("3281 ft", DistanceUnits.altitude(1000.0, null).format(null))
        assertEquals("22 mph", DistanceUnits.formatSpeed(10f, false, true, null).format(null))

        DistanceUnits.setDistanceUnit(DistanceUnits.NAUTICAL)
        assertEquals("3.00 nm", DistanceUnits.convert(1852.0 * 3, null).format(null))
        // A preset overrides the settings for one value; an unknown unit falls back to metric.
        assertEquals("1.85 km", DistanceUnits.convert(1852.0, DistanceUnits.Preset(DistanceFormatter.Format.METRIC), null).format(null))
        DistanceUnits.setDistanceUnit(7)
        assertEquals(DistanceUnits.METRIC, DistanceUnits.unitSystem())
    }

    @Test
    fun bearingsDurationsAndFileTimes() {
        // -90° is wrapped to 270°. In mils a full turn is 6400, so 90° is 1600 mil, while
        // formatDegrees stays in degrees under the mil setting.
        assertEquals("270°", DistanceUnits.bearing(-90f, null).format(null))
        DistanceUnits.setCompassUnit(DistanceUnits.COMPASS_MILS)
        assertEquals("1600 mil", DistanceUnits.bearing(90f, null).format(null))
        assertEquals("45°", DistanceUnits.formatDegrees(45.0, null).format(null))

        // 3,723,000 ms is 3723 s, which is one hour, two minutes and three seconds; below an hour
        // the hour field is left out, so 65 s gives 1:05.
        assertEquals("1:02:03", DistanceUnits.formatDuration(3_723_000L))
        assertEquals("1:05", DistanceUnits.formatDuration(65_000L))

        assertEquals("2024-01-31T13:25:01Z", TimeFormatter.format(TimeFormatter.parse("2024-01-31T14:25:01.500+01:00")))
        assertEquals("2024-01-31T14:25:01Z", TimeFormatter.format(TimeFormatter.parse("2024-01-31T14:25:01Z")))
        // a fraction of any length is a fraction of a second, as GPS devices write microseconds
        assertEquals("2024-01-31T14:25:01Z", TimeFormatter.format(TimeFormatter.parse("2024-01-31T14:25:01.123456Z")))
        try {
            TimeFormatter.parse("31.01.2024")
            throw AssertionError("no ParseException")
        } catch (expected: ParseException) {
        }
    }

    @Test
    fun roundingRulesOfTheCoordinateAndInstructionTexts() {
        // Halves round to even (DMS seconds), negative places round to hundreds (spoken distances).
        assertEquals(2.0, MathUtils.roundTo(2.5, 0), 0.0)
        // orderOfMagnitude(1234) is 3; capped at 2 and negated it becomes -2 places, so 1234
        // rounds to 1200.
        assertEquals(1200.0, MathUtils.roundTo(1234.0, -minOf(2, MathUtils.orderOfMagnitude(1234.0))), 0.0)
        assertEquals(-2, MathUtils.orderOfMagnitude(0.05))
        assertEquals(10.0, MathUtils.ceilToStep(7.0, 5.0), 0.0)
    }
}
