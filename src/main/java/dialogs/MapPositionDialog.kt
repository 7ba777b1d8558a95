package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import model.GeoPoint
import java.util.Locale

/**
 * Shows the map position passed in: center "cp", zoom level "zoom" and tile layer id "tc_id"
 * (-1: none).
 */
class MapPositionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val cp = args.getParcelable<GeoPoint>("cp")
        val msg = StringBuilder()
        if (cp != null) msg.append(String.format(Locale.US, "%.6f, %.6f", cp.lat, cp.lon)).append('\n')
        msg.append("zoom ").append(args.getInt("zoom"))
        val layerId = args.getLong("tc_id", -1L)
        if (layerId != -1L) msg.append("\nlayer ").append(layerId)
        return AlertDialog.Builder(requireActivity())
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
