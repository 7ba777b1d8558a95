/*
 * Tests stored tracks end to end under Robolectric. Tracks are either built from helper segments
 * or imported from GPX or KML files through ImportGeoDataActivity, then read back with getTrack.
 * From there they are measured by TrackMetrics, shown in the list and details activities, and
 * written out by exportTrack or exportFile. Every step uses TrackDatabase's shared instance for
 * the Robolectric application, so what a test inserts is found again through it. Imports report
 * through a toast, which importFile waits for before the database is read.
 */
package com.miberen.mapapp

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import app.dialogs.TrackEditDialog
import app.geo.DistanceUnits
import app.model.Track
import app.model.TrackPoint
import model.Track2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import track.TrackMetrics
import waypoints.TrackDatabase

/**
 * A stored track in the track list opens its details (duration and length of its segments,
 * the pause between them not counted) and exports as GPX and CSV with all its points; a GPX
 * track keeps its segments, elevations and times through import and export.
 */
@RunWith(RobolectricTestRunner::class)
class TracksTest {

    /**
     * Builds one segment from (latitude, seconds) pairs at longitude 13.4; a point's time is
     * 1_700_000_000_000 ms plus sec * 1000, so the pair 52.51 to 600 lies 600_000 ms after a pair
     * at sec 0.
     */
    private fun segment(vararg p: Pair<Double, Int>) = Track.Segment().apply {
        p.forEach { (lat, sec) -> points.add(TrackPoint(lat, 13.4, 0f, false, 1_700_000_000_000L + sec * 1000L)) }
    }

    @Test
    fun listDetailsAndGpxExport() {
        val app = RuntimeEnvironment.getApplication()
        val db = TrackDatabase.getInstance(app)
        // two segments of 0.01° latitude each, an hour's pause between them
        val id = db.insertTrack(Track2("Ridge walk", "hiking", "").apply {
            // The first segment covers 600 s; the second starts at 4200 s, 3600 s after the first
            // ends and 0.09° further north.
            segments.add(segment(52.50 to 0, 52.51 to 600))
            segments.add(segment(52.60 to 4200, 52.61 to 4800))
        })
        // Duration sums each segment's own span, (600 - 0) + (4800 - 4200) = 1200 s = 1_200_000
        // ms, so the 3600 s gap between segments is not counted.
        val metrics = TrackMetrics(db.getTrack(id)!!)
        assertEquals(1_200_000L, metrics.duration)
        // 0.01° of latitude is about 1113 m, so two segments give about 2226 m within 10 m; the
        // roughly 10 km jump from 52.51 to 52.60 is not added.
        assertEquals(2 * 1113.0, metrics.distance, 10.0)

        // a track whose name was cleared lists as "Track"
        db.insertTrack(Track2("", "hiking", "").apply { segments.add(segment(52.50 to 0, 52.51 to 600)) })
        val list = Robolectric.buildActivity(TrackListFragmentActivity::class.java).setup().get()
        // Runs queued main-thread work so the adapter is filled before its rows are searched.
        ShadowLooper.idleMainLooper()
        val lv = list.findViewById<ListView>(android.R.id.list)
        // The second track, stored with an empty name, must appear as "Track".
        assertTrue((0 until lv.adapter.count).any { lv.adapter.getItem(it) == "Track" })
        val row = (0 until lv.adapter.count).first { lv.adapter.getItem(it) == "Ridge walk" }
        // The click does not open the details here; it queues an intent, read from the shadow,
        // that must name TrackDetailsFragmentActivity and carry the id under "trackId".
        shadowOf(lv).performItemClick(row)
        val details = shadowOf(list).nextStartedActivity
        assertEquals(TrackDetailsFragmentActivity::class.java.name, details.component!!.className)
        assertEquals(id, details.getLongExtra("trackId", -1L))

        val act = Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java, details).setup().get()
        val texts = ArrayList<String>()
        // Walks the view tree depth first and gathers every TextView's text, so the duration is
        // found wherever the layout places it.
        fun collect(v: android.view.View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(act.window.decorView)
        // endsWith allows a label before the value; the expected text comes from the same
        // formatDuration call for the 1_200_000 ms total.
        assertTrue(texts.toString(), texts.any { it.endsWith(DistanceUnits.formatDuration(1_200_000L)) })

        val gpx = db.exportTrack(app, ExportShareHelper.ExportFormat.GPX, app.cacheDir, null, longArrayOf(id)).readText()
        // Each of the four latitudes must appear as the start of a lat attribute.
        listOf("52.5", "52.51", "52.6", "52.61").forEach { assertTrue(gpx, gpx.contains("lat=\"$it")) }
        // CSV: a header and one row per point
        val csv = db.exportTrack(app, ExportShareHelper.ExportFormat.CSV, app.cacheDir, null, longArrayOf(id))
        assertTrue(csv.name.endsWith(".csv"))
        // Five non-blank lines: one header plus the four points of both segments.
        assertEquals(5, csv.readLines().count { it.isNotBlank() })
        // the export dialog's KML and KMZ (a zip holding the KML)
        val kml = db.exportFile(app, ExportShareHelper.ExportFormat.KML, app.cacheDir, null, longArrayOf(id))!!
        assertTrue(kml.readText(), kml.readText().contains("52.61"))
        val kmz = db.exportFile(app, ExportShareHelper.ExportFormat.KMZ, app.cacheDir, null, longArrayOf(id))!!
        // A KMZ is read as a zip; only its first entry is opened, and it must hold the last
        // point's latitude.
        java.util.zip.ZipFile(kmz).use { z -> assertTrue(String(z.getInputStream(z.entries().nextElement()).readBytes()).contains("52.61")) }
    }

    /**
     * Writes the text into the cache directory and opens that file URI in ImportGeoDataActivity,
     * then waits for a toast; since any toast ends the wait, each test imports only once before
     * reading the result toast.
     */
    private fun importFile(name: String, text: String) {
        val app = RuntimeEnvironment.getApplication()
        val file = java.io.File(app.cacheDir, name).apply { writeText(text) }
        Robolectric.buildActivity(com.miberen.mapapp.wizard.ImportGeoDataActivity::class.java,
            Intent(app, com.miberen.mapapp.wizard.ImportGeoDataActivity::class.java).setData(android.net.Uri.fromFile(file))).setup()
        TrackingHost.await { org.robolectric.shadows.ShadowToast.getLatestToast() != null }
    }

    /** lat, lon, elevation, time and segment of each point */
    private fun rows(track: Track2) = track.segments.flatMapIndexed { seg, s ->
        s.points.map { listOf(it.latitude, it.longitude, it.hasAltitude(), it.altitude, it.time, seg) } }

    @Test
    fun gpxTrackImportsAndExportsAsATrackWithTimesAndSegments() {
        val app = RuntimeEnvironment.getApplication()
        // One track of two segments: the first spans 600 s, the second 300 s, with a 50 min pause
        // between them.
        importFile("pass.gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Pass crossing</name>" +
            "<trkseg><trkpt lat=\"47.1\" lon=\"11.3\"><ele>1510.5</ele><time>2023-11-14T22:13:20Z</time></trkpt>" +
            "<trkpt lat=\"47.11\" lon=\"11.31\"><ele>1620</ele><time>2023-11-14T22:23:20Z</time></trkpt></trkseg>" +
            "<trkseg><trkpt lat=\"47.12\" lon=\"11.32\"><ele>1700</ele><time>2023-11-14T23:13:20Z</time></trkpt>" +
            "<trkpt lat=\"47.13\" lon=\"11.33\"><ele>1750</ele><time>2023-11-14T23:18:20Z</time></trkpt></trkseg></trk></gpx>")
        // The track is counted apart from the other imported items, of which there are none here.
        assertEquals("Imported: 0, Tracks: 1", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val db = TrackDatabase.getInstance(app)
        // single() fails if the name matches no track or more than one.
        val track = db.getTrack(db.query("name=?", arrayOf("Pass crossing"), null).single().id)!!
        // Both trkseg elements stay separate two-point segments instead of being merged.
        assertEquals(listOf(2, 2), track.segments.map { it.points.size })
        assertEquals(1510.5f, track.segments[0].points[0].altitude)
        // The track's time is its first point's time, the same base the segment helper uses.
        assertEquals(1_700_000_000_000L, track.time)
        // the pause between the segments is no part of the duration
        assertEquals(900_000L, track.duration)

        // the export dialog's GPX is a track (no route) that imports back the same
        val gpx = db.exportFile(app, ExportShareHelper.ExportFormat.GPX, app.cacheDir, null, longArrayOf(track.id))!!
        val text = gpx.readText()
        assertTrue(text, text.contains("<trk>") && text.contains("<time>2023-11-14T23:18:20Z</time>") && !text.contains("<rte"))
        assertEquals(2, Regex("<trkseg>").findAll(text).count())
        // importWaypoints returns the ids it stored; single() expects exactly one track from the
        // file.
        val again = db.importWaypoints(app, null, android.net.Uri.fromFile(gpx), null, null, null)!!.single()
        // Compares each point's coordinates, elevation presence and value, time and segment index,
        // so merged segments or lost times fail here.
        assertEquals(rows(track), rows(db.getTrack(again)!!))
        assertEquals("Pass crossing", db.getTrack(again)!!.name)
    }

    @Test
    fun kmlLineIsStoredOnceAsARoute() {
        importFile("canal.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Canal path</name>" +
            "<LineString><coordinates>13.40,52.50 13.41,52.51 13.42,52.52</coordinates></LineString></Placemark></Document></kml>")
        // The line counts once among imported items, with no track count, and the empty query
        // shows no track of that name was stored.
        assertEquals("Imported: 1", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(TrackDatabase.getInstance(RuntimeEnvironment.getApplication()).query("name=?", arrayOf("Canal path"), null).isEmpty())
    }

    @Test
    fun editDialogRenamesTheTrack() {
        val app = RuntimeEnvironment.getApplication()
        val db = TrackDatabase.getInstance(app)
        val id = db.insertTrack(Track2("Ridge walk", "hiking", "").apply { segments.add(segment(52.50 to 0, 52.51 to 600)) })
        val act = Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java,
            Intent(app, TrackDetailsFragmentActivity::class.java).putExtra("trackId", id)).setup().get()
        // The dialog reads the id under "track_id", not the activity's "trackId" key.
        TrackEditDialog().apply { arguments = android.os.Bundle().apply { putLong("track_id", id) } }
            .show(act.supportFragmentManager, "edit")
        ShadowLooper.idleMainLooper()
        val dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dlg.findViewById<android.widget.EditText>(R.id.etTrackName)!!.setText("Ridge walk, north")
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val track = db.getTrack(id)!!
        assertEquals("Ridge walk, north", track.name)
        // Renaming keeps both points of the track.
        assertEquals(2, track.segments[0].points.size)
    }

    @Test
    fun editDialogKeepsTheTypedNameWhenTheScreenIsMadeAnew() {
        val app = RuntimeEnvironment.getApplication()
        val id = TrackDatabase.getInstance(app).insertTrack(Track2("Ridge walk", "hiking", "").apply { segments.add(segment(52.50 to 0, 52.51 to 600)) })
        val screen = Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java,
            Intent(app, TrackDetailsFragmentActivity::class.java).putExtra("trackId", id)).setup()
        TrackEditDialog().apply { arguments = android.os.Bundle().apply { putLong("track_id", id) } }
            .show(screen.get().supportFragmentManager, "edit")
        ShadowLooper.idleMainLooper()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog)
            .findViewById<android.widget.EditText>(R.id.etTrackName)!!.setText("Ridge walk, north")
        // recreate() tears down and rebuilds the activity with its restored dialog, so the latest
        // dialog is the new one and must still show the typed name, not the stored one.
        screen.recreate()
        ShadowLooper.idleMainLooper()
        val dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Ridge walk, north", dlg.findViewById<android.widget.EditText>(R.id.etTrackName)!!.text.toString())
    }
}
