package app.geo

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import java.util.Locale

/**
 * Checks against the device and the app's state: network, whether an activity is still alive,
 * the custom locale, the vibrator, and the flags and receiver exports newer Android asks for.
 */
object NetworkChecker {

    @JvmStatic
    val instance: NetworkChecker
        get() = this

    @JvmStatic
    fun isNetworkAvailable(ctx: Context?) = ctx != null && NetworkUtils.isNetworkAvailable(ctx)

    /** A context that is no activity (e.g. before a server call): whether there is a network. */
    @JvmStatic
    fun isOnline(ctx: Context?) = ctx != null && NetworkUtils.isNetworkAvailable(ctx)

    /** An activity (after work that may outlast it): whether it is still alive, as [isAlive]. */
    @JvmStatic
    fun isOnline(activity: Activity?) = isAlive(activity)

    @JvmStatic
    fun isConnected(activity: Activity?) = isAlive(activity)

    @JvmStatic
    fun isAvailable(activity: Activity?) = isAlive(activity)

    /** Whether the app may set its own locale (the "cb_custom_locale" setting). */
    val isAvailable: Boolean
        get() = isCustomLocaleSupported()

    /** True while [activity] exists and is neither finishing nor destroyed. */
    @JvmStatic
    fun isAlive(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    @JvmStatic
    fun isActive(activity: Activity?) = isAlive(activity)

    /** An activity context must still be alive; any other context stays valid. */
    @JvmStatic
    fun isContextValid(ctx: Context?): Boolean = if (ctx is Activity) isAlive(ctx) else ctx != null

    @JvmStatic
    fun isCustomLocaleSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1

    /** The language of the context's current configuration. */
    @JvmStatic
    fun getLocale(ctx: Context): String {
        val conf = ctx.resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= 24) conf.locales[0] else @Suppress("DEPRECATION") conf.locale
        return locale.language
    }

    /** Makes [lang] the default locale and the locale of the context's resources. */
    @JvmStatic
    fun setLocale(ctx: Context, lang: String) {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val res = ctx.resources
        val conf = res.configuration
        conf.setLocale(locale)
        @Suppress("DEPRECATION")
        res.updateConfiguration(conf, res.displayMetrics)
    }

    @JvmStatic
    fun getVibrator(ctx: Context): Vibrator? = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    /** A short buzz. */
    @JvmStatic
    fun vibrate(v: Vibrator?) {
        if (v == null || !v.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(50)
        }
    }

    /** [flags] plus FLAG_IMMUTABLE, which Android 12 requires, where the platform knows it. */
    @JvmStatic
    fun pendingIntentFlags(flags: Int): Int =
        if (Build.VERSION.SDK_INT >= 23) flags or PendingIntent.FLAG_IMMUTABLE else flags

    @JvmStatic
    fun registerReceiver(ctx: Context, r: BroadcastReceiver, filter: IntentFilter, exported: Boolean): Intent? =
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(r, filter, if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(r, filter)
        }
}
