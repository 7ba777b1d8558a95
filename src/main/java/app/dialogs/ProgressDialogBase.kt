/*
 * Builds an alert dialog around an inflated progress layout with a bar, a progress text and two
 * labels. Subclasses fill that layout through initCustomView. When they decline, the bar is made
 * indeterminate. setMessage updates the progress text once the dialog's view exists, so calls made
 * before the build are dropped.
 */
package app.dialogs

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.miberen.mapapp.R

open class ProgressDialogBase : AlertDialogFragment() {

    /**
     * These views are assigned in configureBuilder; reading them before that throws, since they
     * are lateinit.
     */
    protected lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    protected lateinit var primaryLabel: TextView
    protected lateinit var secondaryLabel: TextView

    override fun configureBuilder(savedInstanceState: Bundle?, builder: AlertDialog.Builder) {
        val inflater = layoutInflater
        val customView = inflater.inflate(R.layout.progress_dialog, null)

        progressBar = customView.findViewById(R.id.progress_bar)
        progressText = customView.findViewById(R.id.progress_text)
        primaryLabel = customView.findViewById(R.id.primary_label)
        secondaryLabel = customView.findViewById(R.id.secondary_label)

        // On recreation, a string saved under "msg" goes into the progress text, and the builder's
        // own message is cleared so it isn't shown twice.
        if (savedInstanceState != null && savedInstanceState.containsKey("msg")) {
            builder.setMessage(null)
            progressText.text = savedInstanceState.getString("msg")
        }

        // With the default false, the bar becomes indeterminate; a subclass that returns true
        // keeps whatever bar mode it set.
        if (!initCustomView(savedInstanceState, builder, customView)) {
            progressBar.isIndeterminate = true
        }

        builder.setView(customView)
    }

    /**
     * Override this to initialize your own custom view for the progress dialog.
     *
     * @return 'false' if not implemented.
     */
    protected open fun initCustomView(
        savedInstanceState: Bundle?,
        builder: AlertDialog.Builder,
        customView: View
    ): Boolean {
        // Returns false so the base dialog shows a spinning, indeterminate bar.
        return false
    }

    /** Shows [msg] as the progress text; before the dialog is built there is nothing to set. */
    fun setMessage(msg: CharSequence) {
        if (::progressText.isInitialized) progressText.text = msg
    }
}
