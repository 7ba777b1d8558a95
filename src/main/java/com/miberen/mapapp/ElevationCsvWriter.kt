package com.miberen.mapapp

import model.ElevationDataSet
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

/**
 * Write the elevation data to a CSV file.
 *
 * @param outDir The output directory.
 * @param fName The filename.
 *
 * @return The output file
 */
fun writeElevationCsv(elevationDataSet: ElevationDataSet, outDir: File, fName: String): File {
    val outFle = File(outDir, fName)
    // UTF-8 with ';' separators. The header ends in '\n', while rows use println and so the
    // platform line separator.
    PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(outFle), Charsets.UTF_8), 8192)).use { writer ->
        writer.write("Distance;Altitude\n")
        // Null points give a file holding only the header.
        elevationDataSet.samples.forEach { pt ->
            writer.println(pt.distance.toString() + ";" + pt.elevation)
        }
    }

    return outFle
}
