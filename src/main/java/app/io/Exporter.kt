package app.io

import android.content.Context
import java.io.File

/** Writes a list of items of one kind (waypoints, tracks) to a file in one format. */
abstract class Exporter<T> {

    /**
     * @param outFile the file to write, replaced if it exists
     * @param mapFile a name the caller chose for the export, or null
     * @return the written file, or null when nothing could be written
     */
    abstract fun export(ctx: Context, outFile: File, items: List<T>, mapFile: String?): File?
}
