package app.geo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * Hands the app's files to other apps: content uris from the app's file provider (authority
 * "<package>.SharedFilesProvider", app-specific dirs only), the dir for files to share, the
 * export dir, and the share and view intents.
 */
object ContentUriHelper {

    private const val AUTHORITY_SUFFIX = ".SharedFilesProvider"

    /** The dir for files that are handed to other apps. */
    @JvmStatic
    fun cacheDir(ctx: Context): File = File(ctx.cacheDir, "shared").apply { mkdirs() }

    /** The file [name] in the share dir. */
    @JvmStatic
    fun getFile(ctx: Context, name: String) = File(cacheDir(ctx), name)

    @JvmStatic
    fun createShareFile(ctx: Context, name: String) = getFile(ctx, name)

    /** The dir exports go to: "export" in the app's external files, else in its internal files. */
    @JvmStatic
    fun getExportDir(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "export").apply { mkdirs() }

    /** The content uri of [file]; it must lie in one of the app's own dirs. */
    @JvmStatic
    fun getUri(ctx: Context, file: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + AUTHORITY_SUFFIX, file)

    private fun mimeOf(file: File, mime: String?): String =
        mime?.takeIf { it.isNotEmpty() }
            ?: FileUtils.fileExtension(file.name)?.let {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase(Locale.ROOT))
            }
            ?: "*/*"

    /** Starts [i]; from a context that is no activity in a new task. */
    private fun start(ctx: Context, i: Intent) {
        if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i)
    }

    /** Offers [file] to the apps that take it, in a chooser titled [title]. */
    @JvmStatic
    fun shareFile(ctx: Context, file: File, mime: String?, title: String?) =
        shareFile(ctx, file, null, title, null, mime)

    @JvmStatic
    fun shareFile(ctx: Context, file: File, subject: String?, title: String?, text: String?, mime: String?) {
        val uri = getUri(ctx, file)
        val i = Intent(Intent.ACTION_SEND).apply {
            type = mimeOf(file, mime)
            putExtra(Intent.EXTRA_STREAM, uri)
            if (!subject.isNullOrEmpty()) putExtra(Intent.EXTRA_SUBJECT, subject)
            if (!text.isNullOrEmpty()) putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        start(ctx, Intent.createChooser(i, title))
    }

    /** Shares [file] with [subject] as subject and chooser title. */
    @JvmStatic
    fun shareFileAs(ctx: Context, file: File, mime: String?, subject: String?) =
        shareFile(ctx, file, subject, subject, null, mime)

    /** Opens [file] in a viewer app, chosen in a chooser titled [desc]. */
    @JvmStatic
    fun showFile(ctx: Context, file: File, mime: String?, desc: String?) {
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(getUri(ctx, file), mimeOf(file, mime))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        start(ctx, Intent.createChooser(i, desc))
    }
}
