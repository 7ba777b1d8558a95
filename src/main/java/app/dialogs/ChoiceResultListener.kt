package app.dialogs

/**
 * Receives the values picked in a multi-choice dialog ([MultiChoiceDialogFragment],
 * [TimedMultiChoiceDialog]); the target fragment gets them before the activity.
 */
interface ChoiceResultListener {
    fun onMultiChoiceResult(requestCode: Int, selectedIds: IntArray)
}
