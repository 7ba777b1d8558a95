/*
 * Fills an OziMap from the first three lines of a text stream, in the order header, name, image.
 * Any later lines are ignored, and parseFile only opens the file and passes the stream to parse.
 */
package mapdata

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

/**
 * (basic) Oziexplorer Map file (.MAP).
 */
class OziMap {
    var name: String? = null
    var header: String? = null
    var image: String? = null

    companion object OziReader {
        fun parseFile(oziFile: File): OziMap {
            return parse(FileInputStream(oziFile))
        }

        fun parse(inStream: InputStream): OziMap {
            val ozi = OziMap()
            // use closes the reader, and the stream under it, even if reading throws. With fewer
            // than three lines, the fields for the missing lines stay null.
            BufferedReader(InputStreamReader(inStream)).use { br ->
                br.readLines().forEachIndexed { i, str ->
                    when (i) {
                        0 -> ozi.header = str
                        1 ->  ozi.name = str
                        2 -> ozi.image = str
                    }
                }
            }

            return ozi
        }
    }
}
