package app.geo

import android.content.Context

/**
 * Turns an exception into a message that can be shown to the user.
 */
object ErrorMessages {

    @JvmStatic
    @JvmOverloads
    fun getMessage(t: Throwable, ctx: Context? = null): String =
        t.localizedMessage?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName

    @JvmStatic
    @JvmOverloads
    fun messageFor(t: Throwable, ctx: Context? = null) = getMessage(t, ctx)

    @JvmStatic
    fun forException(t: Throwable, ctx: Context?) = getMessage(t, ctx)

    @JvmStatic
    fun format(t: Throwable) = getMessage(t)

    @JvmStatic
    fun message(t: Throwable) = getMessage(t)
}

/** The message to show for this exception; [default] when the exception carries none. */
fun Throwable.toErrorMessage(default: String? = null): String =
    localizedMessage?.takeIf { it.isNotBlank() } ?: default ?: ErrorMessages.getMessage(this)
