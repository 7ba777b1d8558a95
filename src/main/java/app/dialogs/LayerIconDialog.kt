/*
 * Shows a circular 168 by 168 preview of a tiled map layer, centred on a point at a given zoom.
 * The user can save the preview as a PNG thumbnail, or export every saved layer icon in one zip
 * file. onCreate reads the arguments and sets hasValidArgs. onCreateView renders only when they
 * are valid and keeps the result in iconBitmap, which saving needs. Export runs SaveIconsTask,
 * whose doInBackground builds the zip in the cache directory and stores any exception in
 * lastError. Its onPostExecute then shares the zip or shows the error in a toast.
 */
package app.dialogs

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.geo.ContentUriHelper
import app.geo.Logger
import app.geo.PhotoHelper
import app.geo.writeTextEntry
import com.miberen.mapapp.R
import com.miberen.mapapp.TileImageRenderer
import model.GeoPoint
import waypoints.LayerRepository
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LayerIconDialog : DialogFragment() {

    companion object

    /**
     * True only when "cp" held a point, zoom is not -1 and tc_id is not -1. Rendering, with its
     * non-null assertions, happens only under this flag.
     */
    private var hasValidArgs = false
    private var point: GeoPoint? = null
    private var zoom: Int = 0
    /**
     * The validity check in onCreate rejects -1.
     */
    private var tileCacheId: Long = -1L
    private var iconBitmap: Bitmap? = null

    /**
     * Does nothing when no preview was rendered. The file name starts with "layer_icon_", the
     * prefix that export filters on, and ends with tileCacheId. Android ignores the quality value
     * for PNG. The toast shows the full saved path before the dialog closes.
     */
    private fun onSaveClicked(context: Context, view: View) {
        if (iconBitmap != null) {
            val outFile = PhotoHelper.getThumbFile(context, "layer_icon_", tileCacheId.toString())
            FileOutputStream(outFile).use { fos ->
                iconBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }

            Toast.makeText(context, outFile.absolutePath, Toast.LENGTH_LONG).show()
            dialog?.dismiss()
        }
    }

    private fun onExportClicked(context: Context, view: View) {
        // AsyncTask moves the file and repository work off the main thread and posts the result
        // back to it.
        SaveIconsTask(context).execute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { b ->
            point = b.getParcelable("cp")
            zoom = b.getInt("zoom")
            tileCacheId = b.getLong("tc_id")
            hasValidArgs = point != null && zoom != -1 && tileCacheId != -1L
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(R.layout.dialog_layer_icon, container, false)
        val imgView = rootView.findViewById<ImageView>(R.id.icon_preview)
        val ctx = requireContext()

        if (hasValidArgs) {
            // Looks up the layer by its tile cache id and renders it centred on point, clipped to
            // a circle by the Circular shape type.
            val layer = LayerRepository.getInstance(ctx).getTiledMapLayer(ctx, tileCacheId)
            val renderer = TileImageRenderer(ctx, 168, 168)
            renderer.shapeType = TileImageRenderer.ShapeType.Circular
            iconBitmap = renderer.renderCenter(layer!!, point!!, zoom)
            imgView.setImageBitmap(iconBitmap)
        }

        rootView.findViewById<Button>(R.id.save_button).setOnClickListener {
            onSaveClicked(ctx, it)
        }

        rootView.findViewById<Button>(R.id.export_button).setOnClickListener {
            onExportClicked(ctx, it)
        }

        return rootView
    }

    /**
     * Writes the zip in doInBackground and reports the outcome in onPostExecute. lastError carries
     * a failure from one step to the other.
     */
    private class SaveIconsTask(private val context: Context) : AsyncTask<Void, Void, File?>() {

        private var lastError: Exception? = null

        /**
         * Adds every thumbnail file whose name starts with the icon prefix as a zip entry named
         * after that file. A failure is logged and rethrown so that doInBackground records it in
         * lastError.
         */
        private fun writeIconFiles(zos: ZipOutputStream) {
            try {
                val iconFiles =
                    PhotoHelper.getThumbsDir(context).listFiles { _, s -> isIconFile(s) } ?: emptyArray()
                for (iconFile in iconFiles) {
                    val fis = FileInputStream(iconFile)
                    zos.putNextEntry(ZipEntry(iconFile.name))
                    // use closes the input stream after the copy, and closeEntry ends the entry
                    // before the next one begins.
                    fis.use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            } catch (e: Exception) {
                Logger.logError(e)
                throw e
            }
        }

        private fun isIconFile(s: String): Boolean = s.startsWith("layer_icon_")

        override fun doInBackground(vararg params: Void?): File? {
            // Uses a fixed file name, so each export overwrites the previous zip.
            val zipFile = File(ContentUriHelper.cacheDir(context), "layericons.zip")
            var zos: ZipOutputStream? = null
            try {
                zos = ZipOutputStream(FileOutputStream(zipFile))
                // Entries are stored at level 0, so the zip is about as large as all its inputs
                // together.
                zos.setLevel(Deflater.NO_COMPRESSION)

                writeIconFiles(zos)

                val layers = LayerRepository.getInstance(context).listLayers(null, null)
                val sb = StringBuilder()
                for (layer in layers) {
                    // Writes one line per layer: its id, a tab, then its name.
                    sb.append("${layer.id}\t${layer.name}\n")
                }
                zos.writeTextEntry("layers.txt", sb.toString())

                // The finally block still runs before this value is returned, so the zip is closed
                // and complete before it is shared.
                return zipFile
            } catch (e: Exception) {
                // Any failure leads to a null result; the exception is kept so showResult can
                // display its message.
                lastError = e
                Logger.logError(e)
            } finally {
                try {
                    // An error on close is only logged. If the try block already returned the
                    // file, that result stands.
                    zos?.close()
                } catch (e: IOException) {
                    Logger.logError(e)
                }
            }

            return null
        }

        /**
         * Runs on the main thread through onPostExecute. It shares the zip when one exists;
         * otherwise it shows the stored error message, or a generic string when there is no
         * message.
         */
        private fun showResult(zipFile: File?) {
            if (zipFile != null) {
                ContentUriHelper.shareFile(context, zipFile, null, "Layer Icons")
            } else {
                val msg = lastError?.message ?: context.getString(
                    R.string.an_error_occurred
                )
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onPostExecute(result: File?) {
            showResult(result)
        }
    }
}
