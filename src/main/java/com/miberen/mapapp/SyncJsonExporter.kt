package com.miberen.mapapp

import android.content.Context
import app.io.Exporter
import model.Waypoint
import waypoints.WaypointRepository
import java.io.File

/** Writes the sync JSON of the waypoints ([WaypointRepository.toJSON]) to a file. */
class SyncJsonExporter(private val repo: WaypointRepository) : Exporter<Waypoint>() {

    override fun export(ctx: Context, outFile: File, items: List<Waypoint>, mapFile: String?): File {
        val json = repo.toJSON(*items.map { it.id }.toLongArray())
        outFile.writeText(json.toString(), Charsets.UTF_8)
        return outFile
    }
}
