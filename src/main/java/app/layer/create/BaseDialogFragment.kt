package app.layer.create

import androidx.fragment.app.Fragment

/**
 * A page of a [WizardFragment]. The wizard asks it to save its input when the user proceeds and
 * moves on according to the [SaveResult] it reports.
 */
abstract class BaseDialogFragment : Fragment() {

    /** The text of the wizard's proceed button while this page is shown. */
    abstract val titleRes: Int

    /** Whether a swipe past this page saves it as proceeding would. */
    open fun isSkippable() = false

    /** Whether the wizard shows its progress view while this page saves. */
    open fun showsProgress() = false

    /** Whether the user may swipe between pages while this page is shown. */
    open val isUserInputEnabled = true

    abstract fun onSave(cb: (SaveResult) -> Unit)

    /** Saves this page; [cb] gets the result. */
    fun setProcessCallback(cb: (SaveResult) -> Unit) {
        onSave(cb)
    }

    open fun onPageShown() {
    }

    open fun getButtonText(): CharSequence = getString(titleRes)

    /** The hint shown below the page, or -1 for none. */
    open fun getHintResId() = -1
}
