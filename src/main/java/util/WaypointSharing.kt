package util

import android.location.Location
import androidx.fragment.app.FragmentActivity
import app.geo.ContentUriHelper
import com.miberen.mapapp.ExportShareHelper
import model.Waypoint
import waypoints.WaypointRepository

/** Shares the waypoint as text (its share text with the coordinates) with the apps that take text. */
fun shareWaypointFrom(wp: Waypoint, activity: FragmentActivity) {
    val text = WaypointRepository.buildShareText(activity, listOf(wp))
    ExportShareHelper.shareText(activity, wp.getName(), wp.getName(), text)
}

/** Sends the waypoint as a GPX file, written to the export directory first. */
fun sendWaypointFrom(wp: Waypoint, activity: FragmentActivity) {
    val file = WaypointRepository.getInstance(activity).writeExportFile(activity, ExportShareHelper.ExportFormat.GPX,
        ContentUriHelper.getExportDir(activity), null, listOf(wp))
    ContentUriHelper.shareFileAs(activity, file, "application/gpx+xml", wp.getName())
}

/** A waypoint named [name] at the position and time of [loc]. */
fun locationToPoint(loc: Location, name: String): Waypoint = Waypoint(name, loc.latitude, loc.longitude, loc.time)
