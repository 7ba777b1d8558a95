/*
 * Adds a folder of saved map tiles as an offline layer. The form is built in code, and the picked
 * folder survives re-creation under the key "folder". Saving works out the zoom range and area
 * from how the folder's tiles are laid out. It then sets up a LocalCacheLayer, stores it through
 * LayerRepository, passes the new layer to the map screen as pending state and closes the
 * activity. onFileSelected and refresh use the lateinit views, so they can only run after
 * onCreateView.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.geo.FileUtils
import com.miberen.mapapp.util.FileBrowseActivity
import waypoints.LayerRepository
import java.io.File
import model.BoundingBox

/**
 * Adds a folder of tiles (zoom/x/y.ext) as an offline layer: the folder is picked by the host
 * (request 1, [onFileSelected]), then named and saved.
 */
class AddLocalCacheLayerFragment : Fragment() {

    private var folder: File? = null

    private lateinit var folderView: TextView
    private lateinit var nameView: EditText
    private lateinit var extView: EditText
    private lateinit var saveButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // Restores the folder written by onSaveInstanceState.
        folder = savedInstanceState?.getString("folder")?.let { File(it) }
        val layout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        folderView = TextView(ctx)
        nameView = EditText(ctx)
        extView = EditText(ctx).apply { setText("png") }
        saveButton = Button(ctx).apply {
            setText(R.string.save)
            setOnClickListener { save() }
        }
        layout.addView(Button(ctx).apply {
            setText(R.string.folder)
            setOnClickListener { pickFolder() }
        })
        layout.addView(folderView)
        layout.addView(TextView(ctx).apply { setText(R.string.hintLayerName) })
        layout.addView(nameView)
        layout.addView(TextView(ctx).apply { setText(R.string.labelImageExt) })
        layout.addView(extView)
        layout.addView(saveButton)
        // Runs after the views exist, so Save stays disabled until a folder is chosen.
        refresh()
        return layout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        folder?.let { outState.putString("folder", it.absolutePath) }
    }

    private fun pickFolder() {
        val act = requireActivity()
        val i = android.content.Intent(act, FileBrowseActivity::class.java)
        i.action = FileBrowseActivity.ACTION_PICK_FOLDER
        folder?.let { i.putExtra("start.dir", it.absolutePath) }
        // Started on the activity rather than the fragment, so the result reaches the activity.
        @Suppress("DEPRECATION")
        act.startActivityForResult(i, 1)
    }

    /** The folder the host got back from the picker. */
    fun onFileSelected(uri: Uri) {
        // A URI with no matching file keeps the previous folder.
        val f = FileUtils.fileFromUri(uri) ?: return
        folder = f
        nameView.setText(f.name)
        refresh()
    }

    /** Shows the chosen folder; saving needs one. */
    fun refresh() {
        folderView.text = folder?.absolutePath ?: ""
        // False when there is no folder, or when the folder is not a directory.
        saveButton.isEnabled = folder?.isDirectory == true
    }

    private fun save() {
        val ctx = requireContext()
        val dir = folder ?: return
        // A blank name falls back to the folder's name.
        val label = nameView.text.toString().trim().ifEmpty { dir.name }
        // Both "png" and ".png" become ".png", and blank input means no extension.
        val ext = extView.text.toString().trim().trimStart('.').let { if (it.isEmpty()) "" else ".$it" }
        // the zoom levels are the folder's numbered subfolders, the area that of the lowest one's tiles
        val zooms = dir.list().orEmpty().mapNotNull { it.toIntOrNull() }.sorted()
        // Without numbered subfolders the range defaults to 0 to 20.
        val minZ = zooms.firstOrNull() ?: 0
        val maxZ = zooms.lastOrNull() ?: 20
        val xs = File(dir, "$minZ").list().orEmpty().mapNotNull { it.toLongOrNull() }
        // The row comes from the file name before its first dot, e.g. "5.png" gives 5.
        val ys = xs.flatMap { x -> File(dir, "$minZ/$x").list().orEmpty().mapNotNull { it.substringBefore('.').toLongOrNull() } }
        val m = MercatorProjection()
        // Arguments go north, east, south, west. For example, x 3..4 and y 5..6 at zoom 3 give
        // north from row 5, south from row 7, east from column 5 and west from column 3. The +1
        // takes the far tile edges.
        val bbox = if (ys.isEmpty()) null else BoundingBox(m.rowToLat(ys.min(), minZ, 256), m.columnToLon(xs.max() + 1, minZ, 256),
            m.rowToLat(ys.max() + 1, minZ, 256), m.columnToLon(xs.min(), minZ, 256))
        val log = MessageLog()
        val layer = LocalCacheLayer()
        layer.initialize(ctx, TiledMapLayer.LayerConfig("", label, null, ext, minZ, maxZ, 256, true, false, dir.absolutePath), log)
        val info = LayerRepository.getInstance(ctx).saveLayer(layer, dir, label, null, bbox, minZ, maxZ, ext, false)
        // A null result means the layer was not stored.
        if (info == null) {
            Toast.makeText(ctx, R.string.error_occurred, Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(ctx, getString(R.string.layerAddedMsg, label), Toast.LENGTH_LONG).show()
        BaseMapActivity.setPendingState(BaseMapActivity.ActivityState.factory.fromLayerInfo(ctx, info))
        requireActivity().finish()
    }
}
