/*
 * Shows a simple vertical form for one MBTiles file, whose path comes from the fragment arguments,
 * and saves the file as a map layer when the user confirms. onCreateView opens the file with
 * MBTilesLoader and enables the save button only when its load result reports success. save
 * initializes an MBTilesTCInfo from the file and label, stores it through LayerRepository, hands
 * the stored layer's info to BaseMapActivity as its pending state and finishes the activity.
 */
package app.layer.create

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
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.FileBasedMapLayer
import com.miberen.mapapp.MBTilesLoader
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.R
import waypoints.LayerRepository
import java.io.File

/**
 * Adds the MBTiles file passed as "fPath" as a map layer under a name the user may change.
 */
class AddMBTilesLayerFragment : Fragment() {

    private lateinit var nameView: EditText

    /**
     * The path is read again on each access, so a missing "fPath" argument gives null, and both
     * onCreateView and save handle that case.
     */
    private val file: File?
        get() = arguments?.getString("fPath")?.let { File(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val f = file
        val loader = f?.let { MBTilesLoader(it) }
        val layout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        nameView = EditText(ctx).apply { setText(f?.nameWithoutExtension ?: "") }
        layout.addView(TextView(ctx).apply { text = f?.absolutePath ?: getString(R.string.invalidFile) })
        layout.addView(TextView(ctx).apply { setText(R.string.hintLayerName) })
        layout.addView(nameView)
        val status = loader?.loadResult
        layout.addView(Button(ctx).apply {
            setText(R.string.save)
            // A null status (no file) compares as not true, so the button stays disabled.
            isEnabled = status?.isSuccess == true
            setOnClickListener { save() }
        })
        // Without a file there is no load result, so only the path line shows the invalid-file
        // text.
        if (status != null && !status.isSuccess) {
            layout.addView(TextView(ctx).apply { text = status.message })
        }
        return layout
    }

    private fun save() {
        val ctx = requireContext()
        val f = file ?: return
        // A blank or whitespace-only entry falls back to the file name, e.g. "alps" for
        // alps.mbtiles.
        val label = nameView.text.toString().ifBlank { f.nameWithoutExtension }
        val log = MessageLog()
        val layer = MBTilesTCInfo()
        layer.initialize(ctx, FileBasedMapLayer.FileConfig(f.absolutePath, label), log)
        val info = LayerRepository.getInstance(ctx).saveLayer(layer, f, label, null, layer.getBounds(),
            layer.minZoom, layer.maxZoom, null, false)
        // A null info means the layer was not stored, so the screen stays open for another try.
        if (info == null) {
            Toast.makeText(ctx, R.string.invalidFile, Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(ctx, getString(R.string.layerAddedMsg, label), Toast.LENGTH_LONG).show()
        // the map goes to the new layer over its area, as after adding a rendered map
        BaseMapActivity.setPendingState(BaseMapActivity.ActivityState.factory.fromLayerInfo(ctx, info))
        requireActivity().finish()
    }
}
