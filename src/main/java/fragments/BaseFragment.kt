package fragments

import androidx.fragment.app.DialogFragment

/**
 * Base of the fragments that are shown as dialogs (through DialogHelper) and close themselves.
 */
open class BaseFragment : DialogFragment()
