package app.dialogs

/**
 * Receives the entries checked in a multiple-choice dialog.
 */
interface ChoiceResultListener {

    /**
     * @param action the action id the dialog was opened with.
     * @param selected the return values of the checked entries.
     */
    fun onChoicesSelected(action: Int, selected: IntArray)
}
