package app.shapes.list

import android.content.Context
import android.net.Uri
import app.io.LoadCallback
import app.style.StyleSource
import java.io.InputStream

/** Reads a shape file into a [StyleSource]. */
interface StreamLoader {
    fun load(ctx: Context, uri: Uri, styleIds: List<String>?, loadCallback: LoadCallback?): StyleSource

    fun loadFromStream(ctx: Context, ins: InputStream?, styleIds: List<String>?, loadCallback: LoadCallback?): StyleSource

    fun loadShape(ctx: Context, uri: Uri, loadCallback: LoadCallback?): StyleSource? = load(ctx, uri, null, loadCallback)
}

/** Loads a GeoJSON file; the stream is read to its end and closed. */
internal class GeoJsonLoader : BaseUriLoader() {
    override fun loadFromStream(ctx: Context, ins: InputStream?, styleIds: List<String>?, loadCallback: LoadCallback?): StyleSource {
        val text = ins?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        return StyleSource(text)
    }
}
