/*
 * Sends the geo model types through Android parcels under Robolectric and checks that the fields
 * set here come back, along with coordinate conversions, normalization, equality, elevation
 * statistics and track metrics. throughIntent wraps a value in an Intent extra, flattens the
 * Intent into a Parcel and rebuilds it, so each value takes the path it would take between
 * components.
 */
package model

import android.content.Intent
import android.location.Location
import app.model.Track
import app.model.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import track.TrackMetrics

@RunWith(RobolectricTestRunner::class)
class GeoModelParcelTest {

    private fun <T : android.os.Parcelable> throughIntent(value: T, clz: Class<T>): T {
        val p = android.os.Parcel.obtain()
        Intent().putExtra("v", value).writeToParcel(p, 0)
        // Writing leaves the position at the end of the data, so it must be rewound before
        // createFromParcel reads.
        p.setDataPosition(0)
        val back = Intent.CREATOR.createFromParcel(p)
        p.recycle()
        // The extras are recreated with this loader, so the value's own class can be found.
        back.setExtrasClassLoader(clz.classLoader)
        @Suppress("DEPRECATION")
        return back.getParcelableExtra("v")!!
    }

    @Test
    fun e6ConversionsAndGeoPointThroughAnIntent() {
        // E6 form is degrees times one million as an integer: 52.5 gives 52500000, and toDegrees
        // reverses it.
        assertEquals(52500000, GeoPoint.toE6(52.5))
        assertEquals(-13400000, GeoPoint.toE6(-13.4))
        assertEquals(52.5, GeoPoint.toDegrees(52500000), 0.0)
        // out-of-range coordinates (e.g. a tap beyond the date line) are brought into range
        val n = GeoPoint(95.0, 190.0).normalize()
        assertEquals(90.0, n.latitude, 0.0)
        assertEquals(-170.0, n.longitude, 1e-9)
        assertEquals(170.0, Waypoint("w", 10.0, -190.0, 0L).longitude, 1e-9)

        val gp = GeoPoint(52.5, 13.4, 34.5f)
        gp.setExtra("name", "Home")
        val back = throughIntent(gp, GeoPoint::class.java)
        assertEquals(gp, back)
        assertTrue(back.hasAltitude())
        assertEquals(34.5f, back.altitude)
        assertEquals("Home", back.getStringAttribute("name"))
        // Without an altitude argument, hasAltitude stays false after the round trip.
        assertFalse(throughIntent(GeoPoint(1.0, 2.0), GeoPoint::class.java).hasAltitude())
    }

    @Test
    fun waypointThroughAnIntent() {
        val wp = Waypoint(7L, "Summit", 47.42, 10.98, 2962.0, 1000L, 3)
        wp.description = "top"
        wp.iconId = 4
        wp.isPinned = true
        wp.zoomLevel = 15
        val back = throughIntent(wp, Waypoint::class.java)
        assertEquals(wp, back)
        assertEquals(4, back.iconId)
        assertTrue(back.isPinned)
        assertEquals(15, back.zoomLevel)
        // The waypoint's altitude and name reappear on its geoPoint, as a float and as a name
        // attribute.
        assertEquals(2962f, back.geoPoint.altitude)
        assertEquals("Summit", back.geoPoint.getStringAttribute("name"))
    }

    @Test
    fun placeThroughAnIntentAndInASet() {
        val place = app.geocode.Place("osm", "Cafe", 48.137, 11.575).apply { openingHours = "Mo-Fr 08:00-18:00" }
        assertEquals("Mo-Fr 08:00-18:00", throughIntent(place, app.geocode.Place::class.java).openingHours)
        // places are equal by their coordinates, so a set holds one of the two
        assertEquals(1, hashSetOf(place, app.geocode.Place("osm", "Bakery", 48.137, 11.575)).size)
    }

    @Test
    fun elevationProfileAndTrackMetrics() {
        val pts = listOf(GeoPoint(0.0, 0.0, 100f), GeoPoint(0.0, 0.01), GeoPoint(0.0, 0.02, 150f), GeoPoint(0.0, 0.03, 120f))
        val ds = ElevationDataSet().load(pts)
        // step is the platform's distance for 0.01 degrees of longitude on the equator, the gap
        // between neighbouring points.
        val step = FloatArray(1).also { Location.distanceBetween(0.0, 0.0, 0.0, 0.01, it) }[0].toDouble()
        assertEquals(3 * step, ds.totalDistance, 1.0)
        // Gain and loss use only points with altitude: 100 to 150 adds 50, and 150 to 120 gives a
        // loss of 30.
        assertEquals(50.0, ds.getAltitudeGain(), 1e-6)
        assertEquals(30.0, ds.getAltitudeLoss(), 1e-6)
        assertEquals(100.0, ds.getMinAltitude(), 0.0)
        assertEquals(150.0, ds.getMaxAltitude(), 0.0)
        // the point without altitude counts for distance only: halfway between 100 m and 150 m
        assertEquals(125.0, ds.elevationAt(step), 0.5)
        assertFalse(ElevationDataSet().load(listOf(GeoPoint(1.0, 1.0))).hasAltitudes())

        // two segments: no distance across the pause, durations add up
        val track = Track()
        track.segments.add(Track.Segment().apply {
            points.add(TrackPoint(0.0, 0.0, timeMs = 1000L))
            points.add(TrackPoint(0.0, 0.01, timeMs = 61000L))
        })
        track.segments.add(Track.Segment().apply {
            points.add(TrackPoint(0.0, 1.0, timeMs = 100000L))
            points.add(TrackPoint(0.0, 1.01, timeMs = 130000L))
        })
        val m = TrackMetrics(track)
        // Each segment spans one step; the jump from 0.01 to 1.0 between segments adds nothing,
        // giving 2 * step.
        assertEquals(2 * step, m.distance, 1.0)
        // The segments last 60000 and 30000 ms; the 39000 ms gap between them is left out.
        assertEquals(90000L, m.duration)
        assertEquals(1000L, m.startTime)
    }
}
