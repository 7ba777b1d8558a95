/*
 * These tests check GeoServiceClient against the server started by StandInServer. fillAltitudes
 * writes an altitude into each given point, and each result is compared with the height from a
 * single-coordinate request built by buildCoordinateUrl and fetched by fetchText. resultCheck pins
 * down which JSON replies isResultOk accepts.
 */
package com.miberen.mapapp

import model.GeoPoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class GeoServiceClientTest {

    @Test
    fun altitudesAlongPointsMatchTheHeightAtEachPoint() {
        StandInServer.start()
        val ctx = RuntimeEnvironment.getApplication()
        val pts = listOf(GeoPoint(48.1, 11.5), GeoPoint(47.3, 10.9))
        // The altitudes are written into the GeoPoint objects of the list itself, so pts is read
        // afterwards.
        GeoServiceClient.fillAltitudes(ctx, pts)

        for (p in pts) {
            val json = JSONObject(GeoServiceClient.fetchText(ctx, GeoServiceClient.buildCoordinateUrl(ctx, p.latitude, p.longitude))!!)
            assertTrue(GeoServiceClient.isResultOk(json))
            assertEquals(json.getJSONArray("result").getJSONObject(0).getDouble("height"), p.altitude.toDouble(), 0.05)
        }
        // Different altitudes show that each point got its own height, not one value copied to
        // all.
        assertNotEquals(pts[0].altitude, pts[1].altitude)
    }

    @Test
    fun resultCheck() {
        // A null object and an object without "result" fail. An empty result array passes. An
        // entry with an errorMessage fails.
        assertFalse(GeoServiceClient.isResultOk(null))
        assertFalse(GeoServiceClient.isResultOk(JSONObject("{}")))
        assertTrue(GeoServiceClient.isResultOk(JSONObject("{\"result\":[]}")))
        assertFalse(GeoServiceClient.isResultOk(JSONObject("{\"result\":[{\"errorMessage\":\"x\"}]}")))
    }
}
