package app.shapes.list

import android.content.Context
import android.net.Uri
import app.io.LoadCallback
import app.style.StyleSource

internal abstract class BaseUriLoader : StreamLoader {

    // Opens the content URI and hands the stream to the stream based loader.
    override fun load(ctx: Context, uri: Uri, styleIds: List<String>?, loadCallback: LoadCallback?): StyleSource {
        // The stream goes to the stream loader as returned; this method never closes it itself.
        val ins = ctx.contentResolver.openInputStream(uri)
        return loadFromStream(ctx, ins, styleIds, loadCallback)
    }
}
