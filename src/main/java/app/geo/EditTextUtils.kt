package app.geo

import android.widget.EditText
import org.apache.commons.lang3.StringUtils

// Common functionality regarding EditTexts.

/**
 * Checks if the text of the [EditText] is blank. If it is, then show an error.
 * @param errMsg The error message to set on the [EditText]
 * @param focusIfEmpty Whether to request the focus if the text is blank.
 * @return `true` if the edit-text is blank.
 */
fun EditText.showErrorIfEmpty(
    errMsg: String? = null,
    focusIfEmpty: Boolean = false
): Boolean {

    // Whitespace-only text counts as blank.
    return if (StringUtils.isBlank(text.toString())) {
        // With a null errMsg an existing error is left unchanged.
        if (null != errMsg) error = errMsg
        if (focusIfEmpty) requestFocus()
        true
    } else {
        // Non-blank text always clears any previous error.
        error = null
        false
    }
}

/**
 * Convert a [EditText]s value to an [Int]. If the conversion fails. The
 * default value's returned.
 *
 * @param defValue The default value to return if the value of the edit-text isn't an integer.
 * @return The edit-text's value as integer.
 */
fun EditText.parseIntOrDefault(defValue: Int): Int {

    // Surrounding whitespace is trimmed first. Empty, non-numeric or out-of-range input logs the
    // exception and returns defValue.
    return try {
        val cleanNumber = StringUtils.trim(text.toString())
        Integer.parseInt(cleanNumber.toString())
    } catch (e: NumberFormatException) {
        Logger.logException(e)
        defValue
    }
}
