package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.geo.CoordFormatUtils
import app.geo.DialogHelper
import model.GeoPoint
import com.miberen.mapapp.R

/**
 * Lists the point given as argument "gpoint" in every coordinate format the app offers, each with
 * the format's label. Tapping an entry copies its coordinate text to the clipboard.
 */
class CoordinateFormatsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val gp = requireArguments().getParcelable<GeoPoint>("gpoint")
        val coordUtils = CoordFormatUtils(ctx)
        val coords = coordUtils.getTypes().map { opt ->
            Pair(gp?.let { coordUtils.formatCoordinates(ctx, opt, it.latitude, it.longitude) } ?: "", opt.label)
        }
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.coordinates)
            .setItems(coords.map { "${it.first}\n(${it.second})" }.toTypedArray()) { _, which ->
                DialogHelper.copyText(ctx, coords[which].first)
            }
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
