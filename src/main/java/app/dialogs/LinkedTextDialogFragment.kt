/*
 * Shows a dialog whose body embeds the MapAppSpecifics description in a formatted string, with web
 * URLs turned into tappable links. The positive button opens the store listing through AppHelper,
 * and the neutral button passes the description to AppHelper.openUrl. The text view is built in
 * code rather than inflated.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.MapAppSpecifics
import com.miberen.mapapp.R.string as StringIds
import com.google.android.material.R
import com.miberen.mapapp.R.dimen as DimenRes

/**
 * Linkable description based on the [MapAppSpecifics] to use.
 */
class LinkedTextDialogFragment : DialogFragment() {

    /**
     * Does nothing when description is null. Otherwise it hands the description to
     * AppHelper.openUrl with the host activity.
     */
    private fun openLink(specifics: MapAppSpecifics) {
        specifics.description?.also { linkTo ->
            requireActivity().also { a -> AppHelper.openUrl(a, linkTo) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // The same specifics instance feeds both the body text and the neutral button, so both use
        // one description.
        val specifics = MapAppSpecificsLoader.getInstance(ctx)

        val alertBuilder = AlertDialog.Builder(ctx)

        // One dimension is applied to all four sides of the text view.
        val contentPadding = ctx.resources.getDimensionPixelSize(DimenRes.dialogPadding)
        val infoTV = TextView(
            ctx,
            null,
            0,
            R.style.MaterialAlertDialog_Material3_Body_Text
        )
        // LinkMovementMethod makes the spans added by Linkify respond to taps. Without it, the
        // links would render but not open.
        infoTV.movementMethod = LinkMovementMethod.getInstance()
        infoTV.setPadding(contentPadding, contentPadding, contentPadding, contentPadding)
        val spannable = SpannableString(getString(StringIds.infoWithLink, specifics.description))
        // Only web URLs found in the formatted string become clickable spans, and the rest stays
        // plain text.
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
        infoTV.text = spannable
        alertBuilder.setView(infoTV)
        alertBuilder.setPositiveButton(StringIds.openStore) { _, _ ->
            AppHelper.openStoreListing(requireActivity())
        }
        alertBuilder.setNeutralButton(StringIds.openWebsite) { _, _ ->
            openLink(specifics)
        }

        return alertBuilder.create()
    }
}
