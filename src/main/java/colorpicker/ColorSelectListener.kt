package colorpicker

/**
 * Receives the colour picked in a colour palette or picker.
 */
interface ColorSelectListener {
    fun onColorSelected(color: Int)
}
