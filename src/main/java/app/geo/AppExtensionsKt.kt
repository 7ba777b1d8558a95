package app.geo

import android.database.sqlite.SQLiteDatabase
import android.graphics.Path
import geo.ScreenPoint
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Closes the database if it is open
 */
fun SQLiteDatabase.closeIfOpen() {
    if (isOpen) close()
}

/**
 * Adds a line to the path
 */
fun Path.lineToPoint(p: ScreenPoint) {
    lineTo(p.x, p.y)
}

/**
 * Moves the path to the point
 */
fun Path.moveToPoint(p: ScreenPoint) {
    moveTo(p.x, p.y)
}

/**
 * Writes a text entry to a zip file
 *
 * @param entryName Name of the entry in the zip file
 * @param txt Text content
 */
@Throws(IOException::class)
fun ZipOutputStream.writeTextEntry(entryName: String, txt: String) {
    val entry = ZipEntry(entryName)
    putNextEntry(entry)

    // Text is always written as UTF-8, whatever the platform default charset.
    val data = txt.toByteArray(Charsets.UTF_8)
    val bais = data.inputStream()

    // use closes only the in-memory source, so the zip stream stays open for further entries.
    bais.use { it.copyTo(this) }

    closeEntry()
}
