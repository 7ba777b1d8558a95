package formats

import android.content.Context
import app.io.Importer
import app.io.ParseOptions
import app.io.WaypointCollection
import java.io.FilterInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory

/** Reads the first .kml entry of a KMZ (zip) archive as [KmlImporter] does. */
class KmzImporter(private val parseTime: Boolean) : Importer() {

    override fun importFrom(ctx: Context, dCol: WaypointCollection, stream: InputStream?, options: ParseOptions?) {
        if (stream == null)
            return
        ZipInputStream(stream).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (!entry.isDirectory && entry.name.lowercase().endsWith(".kml")) {
                    val factory = SAXParserFactory.newInstance()
                    factory.isNamespaceAware = true
                    // the parser closes its input when done; the zip stream is closed by use
                    val entryStream = object : FilterInputStream(zip) {
                        override fun close() {}
                    }
                    factory.newSAXParser().parse(entryStream, KmlImporter.KmlHandler(dCol, parseTime))
                    return
                }
            }
        }
    }
}
