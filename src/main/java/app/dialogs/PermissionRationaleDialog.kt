/*
 * Explains a runtime permission named in the arguments, taking its title and message resources
 * from PermissionHelper, where -1 means none. Pressing OK asks the system for that permission
 * through ActivityCompat with the stored request code, so the answer arrives at the hosting
 * activity.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import app.geo.PermissionHelper

/**
 * Dialog for answering a permission request.
 *
 */
class PermissionRationaleDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)
        // Without arguments or a permission string the dialog is built empty, with no title,
        // message or button.
        arguments?.let { args ->
            val permission = args.getString(KEY_PERMISSION, null) ?: return@let
            val reqCode = args.getInt(KEY_REQ_CODE, -1)
            var resId = PermissionHelper.getTitleResId(permission)
            if (resId != -1) {
                builder.setTitle(resId)
            } else {
                // An unknown permission falls back to the raw permission string as the title.
                builder.setTitle(permission)
            }

            resId = PermissionHelper.getMessageResId(permission)
            if (resId != -1) {
                builder.setMessage(resId)
            }
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(permission),
                    reqCode
                )
            }
        }

        return builder.create()
    }

    companion object {
        /**
         * The permission ID (android.permissions...)
         */
        const val KEY_PERMISSION = "permission"

        /**
         * The request code.
         */
        const val KEY_REQ_CODE = "reqCode"
    }
}
