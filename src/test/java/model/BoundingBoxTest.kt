/*
 * Checks a latitude/longitude box through its public calls: building from points, containment,
 * center, union, overlap, intersection, size in metres and a text round trip. The expected boxes
 * are written as largest latitude, largest longitude, smallest latitude, then smallest longitude.
 */
package model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BoundingBoxTest {

    @Test
    fun fromPointsContainsExtendCenter() {
        val bb = BoundingBox.fromPoints(listOf(GeoPoint(48.0, 11.0), GeoPoint(52.5, 13.4), GeoPoint(50.0, 8.0)))
        assertEquals(BoundingBox(52.5, 13.4, 48.0, 8.0), bb)
        assertTrue(bb.contains(50.0, 10.0))
        // Edges count as inside, because the corner 48.0, 8.0 is the box's own minimum.
        assertTrue(bb.contains(GeoPoint(48.0, 8.0)))
        assertFalse(bb.contains(47.9, 10.0))
        assertEquals(50.25, bb.getCenter().latitude, 1e-9)
        assertEquals(10.7, bb.getCenter().longitude, 1e-9)

        // union with another box; a null or empty box changes nothing
        bb.extend(BoundingBox(54.0, 10.0, 53.0, 5.0)).extend(null).extend(BoundingBox.empty())
        // extend changes bb in place: 54 > 52.5 raises the largest latitude, 5 < 8 lowers the
        // smallest longitude, and the other edges stay.
        assertEquals(BoundingBox(54.0, 13.4, 48.0, 5.0), bb)
        assertTrue(BoundingBox.fromPoints(emptyList()).isEmpty())
    }

    @Test
    fun overlapsAndIntersect() {
        val a = BoundingBox(10.0, 10.0, 0.0, 0.0)
        assertTrue(a.overlaps(BoundingBox(5.0, 20.0, -5.0, 5.0)))
        assertFalse(a.overlaps(BoundingBox(30.0, 30.0, 20.0, 20.0)))
        assertTrue(a.intersect(BoundingBox(5.0, 20.0, -5.0, 5.0)))
        // intersect shrinks a in place: min(10,5), min(10,20), max(0,-5) and max(0,5) give 5, 10,
        // 0, 5.
        assertEquals(BoundingBox(5.0, 10.0, 0.0, 5.0), a)
        assertFalse(a.intersect(BoundingBox(30.0, 30.0, 20.0, 20.0)))
        // A failed intersect still changes a, leaving it empty.
        assertTrue(a.isEmpty())
    }

    @Test
    fun metresAndSerializedForm() {
        // one degree of latitude is about 111.2 km; one of longitude at 60° about half of that
        val bb = BoundingBox(61.0, 11.0, 59.0, 10.0)
        assertEquals(222390.0, bb.heightMeters(), 200.0)
        assertEquals(55597.0, bb.widthMeters(), 200.0)
        assertEquals(bb, BoundingBox.fromString(bb.serialize()))
        assertNull(BoundingBox.fromString("1,2,x,4"))
    }
}
