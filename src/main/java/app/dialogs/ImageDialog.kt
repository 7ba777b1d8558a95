/*
 * Shows a bitmap, or an image loaded from a URL, in a dialog configured entirely through fragment
 * arguments read in onCreateView: an optional flag to drop the title, a title string, a background
 * color, then either a parcelled bitmap or a URL. The image goes into a ScalableImageView inside a
 * LinearLayout, and onResume then stretches the dialog window to match its parent in both
 * directions.
 */
package app.dialogs

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ScalableImageView

/**
 * Image Viewer Dialog.
 *
 *
 * Possible arguments:
 *
 *
 * bmp: Bitmap
 * <p>
 * bmp_url: String
 * <p>
 * title: String
 */
class ImageDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val args = arguments ?: throw IllegalStateException("no arguments !!")

        if (args.containsKey("no.title") && args.getBoolean("no.title"))
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Without a title argument the string resource is used; a title key mapped to null sets a
        // null title.
        if (!args.containsKey("title"))
            dialog?.setTitle(getString(R.string.imageDialogTitle))
        else {
            val title: String? = args.getString("title")
            dialog?.setTitle(title)
        }

        val lvMain = LinearLayout(activity)
        if (args.containsKey("bg.color")) {
            lvMain.setBackgroundColor(args.getInt("bg.color"))
        }

        val imageView = ScalableImageView(requireContext())
        if (args.containsKey("bmp")) {
            val bmp: Bitmap = args.getParcelable("bmp")!!
            imageView.setImageBitmap(bmp)
            // The view is four times the bitmap's height but never shorter than minImageHeight: a
            // 50 px bitmap gives 200, which is raised to the dimension's pixel value if that is
            // larger.
            var h = bmp.height * 4
            if (h < resources.getDimension(R.dimen.minImageHeight)) {
                h = resources.getDimension(R.dimen.minImageHeight).toInt()
            }
            lvMain.addView(imageView, LinearLayout.LayoutParams(-1, h))
        } else if (args.containsKey("bmp_url")) {
            lvMain.layoutParams = LinearLayout.LayoutParams(-1, -1)
            lvMain.addView(imageView, LinearLayout.LayoutParams(-1, -1))
            val url = args.getString("bmp_url")!!
            imageView.setImageURL(url)
        }

        return lvMain
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog
        if (dialog != null && dialog.window != null) {
            val params = dialog.window?.attributes
            params?.width = ViewGroup.LayoutParams.MATCH_PARENT
            params?.height = ViewGroup.LayoutParams.MATCH_PARENT
            params?.let { dialog.window?.attributes = it }
        }
    }

    companion object
}
