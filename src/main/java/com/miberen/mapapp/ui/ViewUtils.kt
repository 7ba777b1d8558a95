package com.miberen.mapapp.ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ViewFlipper

/**
 * If the given `child` is different from the current [ViewFlipper] display state,
 * the given `child` is set by calling [ViewFlipper.setDisplayedChild].
 *
 * @receiver the [ViewFlipper].
 * @param child the child index to set.
 */
fun ViewFlipper.setDisplayedChildIfChanged(child: Int) {
    // Comparing first means a repeated call with the same index does nothing.
    if (this.displayedChild != child) {
        this.displayedChild = child
    }
}

/**
 * If the given `visibility` differs with the current view's visibility, the visibility gets set.
 * @receiver the target view.
 * @param visibility one of [View.VISIBLE, View.INVISIBLE, View.GONE].
 */
fun View.setVisibilityIfChanged(visibility: Int) {
    // Assigns only when the value differs, so repeated calls with the same visibility are no-ops.
    if (this.visibility != visibility) {
        this.visibility = visibility
    }
}

/**
 * Resolves the given [resourceId] style attribute to [TypedValue.data].
 * @receiver The current [Context].
 * @param resourceId the id of the style attribute.
 * @param typedValue an optional [TypedValue] to be used.
 * @param resolveRefs whether resource references are resolved.
 * @return the [TypedValue.data] of the resolved attribute.
 */
fun Context.resolveThemeAttribute(
    resourceId: Int,
    typedValue: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Int {
    // The boolean result is ignored. If the attribute is not found, typedValue.data is returned as
    // it was, which is 0 for the default TypedValue. Passing a TypedValue lets callers reuse one
    // instance.
    this.theme.resolveAttribute(resourceId, typedValue, resolveRefs)
    return typedValue.data
}
