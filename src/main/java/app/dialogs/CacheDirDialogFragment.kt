/*
 * Builds an alert dialog that shows the current cache path next to the secondary storage path and
 * offers to move the cache root to secondary storage. onCreateDialog reads the arguments, sets
 * requestCode and wires the buttons. createCacheDir runs from the default positive button. It
 * saves the chosen path to the default preferences and shows a toast. The dialog's outcome is
 * reported to the hosting activity with requestCode, but only if that activity implements
 * AlertDialogFragment.Callback.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import com.miberen.mapapp.UnitConverter

class CacheDirDialogFragment : DialogFragment() {

    /**
     * Sent back with every result; it is set in onCreateDialog, so it is filled in before any
     * button handler can run.
     */
    private var requestCode: Int = 0

    /**
     * If secondary storage exists, its absolute path is stored under "sdcard.cache.root" and shown
     * in a toast; otherwise a not-found toast appears. In both cases the activity then gets
     * onResult.
     */
    private fun createCacheDir() {
        // If the fragment is already detached, this returns without a toast or a callback.
        val ctx = context ?: return
        val extDir = UnitConverter.getSecondaryStorageDir(ctx)

        if (extDir != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val edit = prefs.edit()
            edit.putString("sdcard.cache.root", extDir.absolutePath)
            // apply writes the preference asynchronously, so the value may not be on disk yet when
            // the callback below fires.
            edit.apply()

            Toast.makeText(activity, extDir.absolutePath, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, R.string.noSdCardFound, Toast.LENGTH_SHORT).show()
        }

        (activity as? AlertDialogFragment.Callback)?.onResult(requestCode, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val args: Bundle? = arguments
        val ctx = requireContext()

        // An explicit "action" argument takes precedence over the target request code.
        requestCode = if (args != null && args.containsKey("action")) {
            args.getInt("action")
        } else {
            targetRequestCode
        }

        // Uses the "path" argument if given, otherwise the current cache root, as the first value
        // in the message.
        val path: String = if (args != null && args.containsKey("path")) {
            args.getString("path")!!
        } else {
            UnitConverter.getCacheRootDir(ctx).absolutePath
        }

        builder.setTitle(getString(R.string.cacheDirTitle))

        val extDir = UnitConverter.getSecondaryStorageDir(ctx)
        // With no secondary storage, the message shows the not-available text wrapped in angle
        // brackets instead of a path.
        val extDirPath = extDir?.absolutePath ?: "< ${getString(R.string.notAvailable)} >"
        val msg = getString(R.string.cacheDirMessage, path, extDirPath)

        builder.setMessage(msg)
        builder.setPositiveButton(R.string.useSdCard) { _, _ ->
            createCacheDir()
        }

        val negStr = if (args != null && args.containsKey("bt.neg.txt")) {
            args.getString("bt.neg.txt")
        } else {
            getString(android.R.string.cancel)
        }

        // Cancel reports through onResultWithData with null data, while the positive actions use
        // onResult.
        builder.setNegativeButton(negStr) { _, _ ->
            (activity as? AlertDialogFragment.Callback)?.onResultWithData(requestCode, null)
        }

        builder.setNeutralButton(R.string.moreInfo) { _, _ ->
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.vendor.example/apps/kitkat_sdcard.html")))
        }

        // a custom positive label replaces the cache dir action with a plain confirmation
        if (args != null && args.containsKey("bt.pos.txt")) {
            builder.setPositiveButton(args.getString("bt.pos.txt")) { _, _ ->
                (activity as? AlertDialogFragment.Callback)?.onResult(requestCode, null)
            }
        }

        return builder.create()
    }

    companion object {
    }
}
