/*
 * Robolectric test of the MeasureManager singleton. Two Shape objects are saved and read back,
 * both one by one and as a list. One is renamed and saved again, and rows are then deleted by id.
 */
package waypoints

import model.Shape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoredMeasurementsTest {

    @Test
    fun measurementsAreStoredRenamedListedNewestFirstAndDeleted() {
        val mm = MeasureManager.getInstance(RuntimeEnvironment.getApplication())
        // the store outlives a test: start from an empty one
        mm.deleteMeasurements(mm.loadMeasurements().map { it.id }.toTypedArray())
        val path = Shape(name = "Ridge walk").apply { date = 1000L; comment = "it's 'quoted'"; thumbnailPath = "/t/1.png" }
        val area = Shape(name = "Field").apply { date = 2000L; type = Shape.DownloadListener.AREA }
        mm.save(path)
        mm.save(area)
        // save sets each Shape's id in place.
        assertTrue(path.id >= 0 && area.id >= 0 && path.id != area.id)

        val loaded = mm.loadMeasurements()
        // Newest date first: area (2000) comes before path (1000).
        assertEquals(listOf(area.id, path.id), loaded.map { it.id })
        val back = mm.getMeasurement(path.id)!!
        assertEquals("Ridge walk" to "it's 'quoted'", back.name to back.comment)
        // path never set a type, yet reads back as PATH.
        assertEquals(Shape.DownloadListener.PATH to "/t/1.png", back.type to back.thumbnailPath)
        assertEquals(Shape.DownloadListener.AREA, mm.getMeasurement(area.id)!!.type)

        // A rename saved again updates the same row.
        back.rename("Ridge run")
        mm.save(back)
        assertEquals(2, mm.loadMeasurements().size)
        assertEquals("Ridge run", mm.getMeasurement(path.id)!!.name)

        // The count returned is of rows removed: the absent id 9999 adds nothing, giving 1; an
        // empty array gives 0.
        assertEquals(1, mm.deleteMeasurements(arrayOf(path.id, 9999L)))
        assertNull(mm.getMeasurement(path.id))
        assertEquals(listOf(area.id), mm.loadMeasurements().map { it.id })
        assertEquals(0, mm.deleteMeasurements(emptyArray()))
    }
}
