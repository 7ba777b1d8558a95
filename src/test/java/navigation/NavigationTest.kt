/*
 * Exercises route following, turn announcements and the navigation state's parcel form under
 * Robolectric. RouteCalculator reads the points loaded into a RouteModel and returns a NavState
 * for each location. NavInstructionUpdater writes hints and instructions into a NavState for a
 * given distance, after reset has set the upcoming turn.
 */
package navigation

import android.location.Location
import android.os.Parcel
import model.BoundingBox
import model.GeoPoint
import model.Instruction
import model.RouteInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun loc(lat: Double, lon: Double) = Location("t").apply { latitude = lat; longitude = lon }

    @Test
    fun followingARoutePassesPointsToTheEndAndNoticesLeavingIt() {
        val route = RouteModel(RouteInfo(1L, "r"), BoundingBox())
        // three points about 111 m apart going north
        route.loadGeoPoints(listOf(GeoPoint(48.0, 11.0), GeoPoint(48.001, 11.0), GeoPoint(48.002, 11.0)))
        // 0.001 degrees of latitude is about 111.2 m, so the two legs make about 222.4 m.
        assertEquals(222.4, route.totalLength, 1.0)
        val calc = RouteCalculator(route)

        val atStart = calc.onLocationChanged(ctx, loc(48.0, 11.0))
        assertEquals(NavStatus.OnRoute, atStart.state)
        // Standing on the first point marks it passed, leaving 111.2 m to the next point and the
        // whole length still to go.
        assertTrue(route.points[0].passed)
        assertEquals(111.2, atStart.distanceNext, 1.0)
        assertEquals(222.4, atStart.distanceLeft, 1.0)
        assertFalse(atStart.finished)

        // 0.01 degrees east at latitude 48 is roughly 745 m beside the route, enough to count as
        // off it.
        assertEquals(NavStatus.OffRoute, calc.onLocationChanged(ctx, loc(48.0015, 11.01)).state)

        val atEnd = calc.onLocationChanged(ctx, loc(48.002, 11.0))
        assertTrue(atEnd.finished)
    }

    @Test
    fun aTurnIsAnnouncedOnceAheadAndOnceAtTheTurn() {
        val updater = NavInstructionUpdater(InstructionConfig(200.0, 500.0, 50.0))
        updater.reset(Instruction(Instruction.TurnSign.Left, "Main Street"))
        // Each call uses a fresh NavState, so only what that update writes is seen.
        fun update(d: Double) = NavState().also { updater.update(ctx, it, d) }

        val far = update(800.0)
        assertTrue(far.hint!!.startsWith("Turn left in "))
        assertNull(far.instruction)
        val between = update(300.0)
        // Between the early hint and the turn, nothing new is given.
        assertNull(between.hint)
        assertNull(between.instruction)
        val near = update(150.0)
        assertEquals(Instruction.TurnSign.Left, near.instruction!!.sign)
        assertNull(near.hint)
        assertEquals("Turn left onto Main Street", update(40.0).hint)
        // The hint at the turn comes once; a later, closer update gives none.
        assertNull(update(30.0).hint)

        updater.reset(Instruction(Instruction.TurnSign.Finish))
        assertEquals(ctx.getString(com.miberen.mapapp.R.string.FINISH_INSTRUCTION), update(20.0).hint)
    }

    @Test
    fun aNavStateTravelsWithItsInstruction() {
        val state = NavState(GeoPoint(48.0, 11.0)).apply {
            state = NavStatus.OnRoute
            distanceLeft = 500.0
            instruction = NavInstruction(Instruction.TurnSign.Right).apply { distance = 120.0 }
        }
        val p = Parcel.obtain()
        state.writeToParcel(p, 0)
        p.setDataPosition(0)
        val back = NavState.createFromParcel(p)
        assertEquals(NavStatus.OnRoute, back.state)
        assertEquals(500.0, back.distanceLeft, 0.0)
        assertEquals(Instruction.TurnSign.Right, back.consumeInstruction()!!.sign)
        assertEquals(48.0, back.location!!.latitude, 1e-9)
    }
}
