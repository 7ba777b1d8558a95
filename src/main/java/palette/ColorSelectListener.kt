package palette

/**
 * Receives the colour picked in a palette.
 */
interface ColorSelectListener {
    fun onColorSelected(selectedColor: Int)
}
