package app.io

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import org.xml.sax.SAXException

/** Reads one file format and hands what it finds to a [WaypointCollection]. */
abstract class Importer {

    abstract fun importFrom(ctx: Context, dCol: WaypointCollection, stream: InputStream?, options: ParseOptions?)

    /** Opens [uri] and reads it; the stream is closed afterwards. */
    @Throws(IOException::class, SAXException::class)
    fun parse(ctx: Context, dCol: WaypointCollection, uri: Uri, options: ParseOptions?) {
        ctx.contentResolver.openInputStream(uri).use { stream ->
            importFrom(ctx, dCol, stream, options)
        }
    }
}
