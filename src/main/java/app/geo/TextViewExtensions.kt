package app.geo

import android.view.View
import android.widget.TextView

/** set the specified text on the TextView or hide the view if text is null */
fun TextView.setCharSequenceOrHide(text: CharSequence?) {
    // Whitespace-only text hides the view too.
    if (text == null || text.isBlank()) {
        visibility = View.GONE
    } else {
        this.text = text

        // Reset because an earlier call may have set GONE.
        visibility = View.VISIBLE
    }
}

fun TextView.setStringOrHide(text: String?) {
    if (text == null || text.isBlank()) {
        visibility = View.GONE
    } else {
        this.text = text

        visibility = View.VISIBLE
    }
}
