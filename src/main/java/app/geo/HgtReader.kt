package app.geo

import model.GeoPoint
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Reads some SRTM HGT files for elevation interpolation at a given geographical position.
 */
class HgtReader {
    private var currentName: String? = null
    private var openFile: RandomAccessFile? = null

    /**
     * Returns the 0-1200 y-position based on geo-location.
     */
    private fun latOffset(lat: Double): Double {
        val fLat = lat - floor(lat)
        return fLat * 1200
    }

    /**
     * Returns the 0-1200 x-position based on geo-location.
     */
    private fun lonOffset(lon: Double): Double {
        val fLon = lon - floor(lon)
        return fLon * 1200
    }

    /**
     * Opens the [RandomAccessFile] needed.
     * If it is already open it returns it.
     * If the currently open file is not the needed, this one gets closed and the needed is opened.
     */
    private fun openHgt(name: String, dir: File): RandomAccessFile? {
        if (this.currentName != null && this.currentName == name) {
            return this.openFile
        }

        this.openFile?.close()
        this.openFile = null
        this.currentName = null

        var f = File(dir, name)
        if (!f.exists()) throw IOException("File ${f.absolutePath} does not exist!")

        currentName = name
        openFile = RandomAccessFile(f, "r")

        return this.openFile
    }

    /**
     * Read one sample from the file
     */
    @Throws(IOException::class)
    private fun readSample(raf: RandomAccessFile, xpos: Int, ypos: Int): Int {
        raf.seek(((1200 - ypos) * 1201 * 2 + xpos * 2).toLong())
        return raf.readShort().toInt()
    }

    /**
     * Close a currently open file to free resources.
     */
    fun close() {
        openFile?.run {
            try {
                close()
            } catch (e: IOException) {
                Logger.error(e)
            }
            openFile = null
            currentName = null
        }
    }

    /**
     * Builds the file-name to read by a given latitude and longitude
     *
     * @param lat The latitude, starting in floor(lat) the name is used to determine the file name
     * @param lon The longitude, starting in floor(lon) the name is used to determine the file name
     * @return A string built from North/South, East/West, lat and lon, i.e. S45W005.hgt, N50E010.hgt
     */
    fun hgtFileName(lat: Double, lon: Double, fileNameSuffix: String?): String {
        val iLat = abs(floor(lat).toInt())
        val iLon = abs(floor(lon).toInt())

        val nf = NumberFormat.getInstance(Locale.US)
        val sb = StringBuilder()
        if (lat >= 0) {
            sb.append("N")
        } else {
            sb.append("S")
        }

        nf.minimumIntegerDigits = 2
        sb.append(nf.format(iLat.toLong()))
        if (lon >= 0) {
            sb.append("E")
        } else {
            sb.append("W")
        }

        nf.minimumIntegerDigits = 3
        sb.append(nf.format(iLon.toLong()))

        if (fileNameSuffix != null) {
            sb.append(fileNameSuffix)
        }

        return sb.toString()
    }

    /**
     * Interpolates the elevation at the given latitude/longitude.
     *
     * @param lat Latitude, in [-90.0, 90.0]
     * @param lon Longitude, in [-180, 180]
     * @return The interpolated elevation.
     */
    @Throws(IOException::class)
    fun interpolate(hgtDir: File, lat: Double, lon: Double): Double {
        val hgtName = hgtFileName(lat, lon, ".hgt")
        val file = openHgt(hgtName, hgtDir)!!

        val dLat = latOffset(lat)
        val dLon = lonOffset(lon)

        val iLon = floor(dLon).toInt()
        val iLat = floor(dLat).toInt()

        // lonF, lonC, latF, latC
        val e_ff: Double = readSample(file, iLon, iLat).toDouble()
        val e_cf: Double = readSample(file, iLon + 1, iLat).toDouble()
        val e_fc: Double = readSample(file, iLon, iLat + 1).toDouble()
        val e_cc: Double = readSample(file, iLon + 1, iLat + 1).toDouble()

        val dx_cl = iLon + 1 - dLon
        val dx_lb = 1.0 - dx_cl
        val dy_bt = iLat + 1 - dLat
        val dy_tb = 1.0 - dy_bt

        val e_ex = (e_ff * dx_cl + e_cf * dx_lb) * dy_bt +
                (e_fc * dx_cl + e_cc * dx_lb) * dy_tb

        return e_ex
    }

    fun interpolateAt(hgtDir: File, gp: GeoPoint): Double {
        return interpolate(hgtDir, gp.latitude, gp.longitude)
    }

    companion object
}
