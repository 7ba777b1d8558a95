package location

import android.content.Context

/**
 * Generic location provider info.
 *
 */
abstract class ProviderInfo {

    /**
     * Fixed at -1 and private, so subclasses cannot set a priority.
     */
    private val priority = -1

    /**
     * Get the resource ID of the title. Mandatory.
     */
    abstract fun getTitleResId(): Int

    /**
     * Get the (optional) resource ID of the icon.
     *
     * @param ctx the current context.
     * @return The resource ID or -1.
     */
    open fun getIconResId(ctx: Context): Int {
        // -1 means no icon; check for it before using the value as a resource ID.
        return -1
    }

    /**
     * When this provider gets selected by the user, do some stuff.
     *
     *
     * Base implementation does nothing.
     *
     *
     * @param ctx the current context.
     */
    open fun onSelected(ctx: Context) {

    }

    /**
     * Get an optional summary text.
     *
     * @param ctx the current context
     * @return The optional summary text.
     */
    open fun getSummary(ctx: Context): String? {
        // Null when the provider has no summary text.
        return null
    }
}
