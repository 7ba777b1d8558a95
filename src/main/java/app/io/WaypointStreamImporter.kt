/*
 * Parses waypoints from a stream with GpxStreamParser and adds them to the collection in parse
 * order; a null stream adds nothing.
 */
package app.io

import android.content.Context
import model.Waypoint
import java.io.InputStream

class WaypointStreamImporter : Importer() {

    override fun importFrom(ctx: Context, dCol: WaypointCollection, stream: InputStream?, options: ParseOptions?) {
        if (stream == null)
            return
        val waypoints: ArrayList<Waypoint> = GpxStreamParser().parse(stream)
        for (waypoint in waypoints) {
            dCol.addWaypoint(waypoint)
        }
    }
}
