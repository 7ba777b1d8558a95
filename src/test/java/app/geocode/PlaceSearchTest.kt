/*
 * Checks address lookup for a map point and place search. RegexSearchProvider reads a typed term
 * as a latitude and longitude pair and returns null for other text, while NominatimSearchProvider
 * returns the matching places.
 */
package app.geocode

import model.BoundingBox
import model.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class PlaceSearchTest {

    /**
     * This is a getter, so each use fetches the application of the running test rather than one
     * captured when the class was built.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun aMapPointGetsTheAddressOfTheNearestPlace() {
        StandInServer.start()
        val address = PhotonReverseGeocoder().formatLocation(GeoPoint(48.1370, 11.5750))
        assertTrue(address, address!!.startsWith("Marienplatz 8, "))
        assertTrue(address, address.contains("München"))
    }

    @Test
    fun termsAreReadAsCoordinatesOrSearchedAsPlaces() {
        StandInServer.start()
        val box = BoundingBox()
        val coord = RegexSearchProvider().search(ctx, "48.5, 11.25", box, null)!!.single()
        assertEquals(48.5, coord.latitude, 1e-9)
        assertEquals(11.25, coord.longitude, 1e-9)
        // A term that is not a coordinate pair is expected to give null, not an empty list.
        assertNull(RegexSearchProvider().search(ctx, "Zugspitze", box, null))

        val places = NominatimSearchProvider().search(ctx, "Zugspitze", box, null)!!
        assertEquals(47.4211, places.first().latitude, 1e-4)
        assertTrue(places.first().title.contains("Zugspitze"))
    }
}
