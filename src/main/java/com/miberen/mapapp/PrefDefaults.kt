/*
 * Keeps one table of default styling values, built from app resources, and uses it to seed
 * SharedPreferences and answer default lookups. The constructor fills the table once;
 * applyDefaults copies its entries into the caller's preferences through putDefault, and records
 * in a separate private preferences file that this has happened. The companion holds the shared
 * instance through SingletonHolder and adds stateless getters. Those getters turn stored
 * preference values, such as slider progress integers and size or width names, back into pixel
 * dimensions and colors, with resource-based fallbacks when a key is absent.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import app.geo.Logger
import com.miberen.mapapp.ui.SliderHelper

/**
 * Shared preference default values.
 */
class PrefDefaults private constructor(ctx: Context) {

    /**
     * Maps a preference key to its default, stored as Int, Float or Boolean; putDefault writes
     * only those three types.
     */
    private val defaults = HashMap<String, Any>()

    /**
     * Width defaults are stored as slider progress integers rather than pixels, so each is
     * converted against the same min and max dimensions that the width getters below pass to
     * progressToValue.
     */
    init {
        val res = ctx.resources

        res.getDimension(R.dimen.loc_overlay_line_width)
        val defLocOverlayLineWidthSeekBarValue = SliderHelper.valueToProgress(
            res.getDimension(R.dimen.loc_overlay_line_width_default), res.getDimension(R.dimen.loc_overlay_line_width_min), res.getDimension(R.dimen.loc_overlay_line_width_max)
        )
        defaults["pref_loc_overlay_style_line_width_int"] = defLocOverlayLineWidthSeekBarValue
        defaults["pref_loc_overlay_style_color"] = ContextCompat.getColor(ctx, R.color.miberen_app_color)

        defaults["pref_live_track_style_line_width_int"] = SliderHelper.valueToProgress(
            res.getDimension(R.dimen.live_track_line_width_default), res.getDimension(R.dimen.live_track_line_width_min), res.getDimension(R.dimen.live_track_line_width_max)
        )
        defaults["pref_live_track_style_color"] = ContextCompat.getColor(ctx, R.color.live_track_color)
        defaults["pref_live_track_style_type_bc"] = false

        defaults["pref_track_style_line_width_int"] = SliderHelper.valueToProgress(
            res.getDimension(R.dimen.track_line_width_default), res.getDimension(R.dimen.track_line_width_min), res.getDimension(R.dimen.track_line_width_max)
        )
        defaults["pref_track_style_color"] = ContextCompat.getColor(ctx, R.color.track_color)

        defaults["pref_route_style_line_width_int"] =
            SliderHelper.valueToProgress(res.getDimension(R.dimen.route_line_width_default), res.getDimension(R.dimen.route_line_width_min), res.getDimension(R.dimen.route_line_width_max))
        defaults["pref_route_style_color"] = ContextCompat.getColor(ctx, R.color.route_color)

        // This width stays a raw Float dimension instead of a progress value, so reading it
        // through getIntPref would fail with IllegalStateException.
        defaults["pref_route_edit_style_width"] = res.getDimension(R.dimen.route_edit_line_width)
        defaults["pref_route_edit_style_color"] = ContextCompat.getColor(ctx, R.color.route_edit_color)
    }

    /**
     * Put the default value for the given key from the 'defaults' map into the SharedPreferences Editor.
     */
    private fun putDefault(editor: SharedPreferences.Editor, key: String) {
        // A key with no entry is logged and skipped, so one bad key does not stop the rest of a
        // batch edit.
        val v = defaults[key]
        if (v == null) {
            Logger.logException(IllegalArgumentException("val($key) must not be null!"))
            return
        }

        // Any other stored type, such as a String, is logged as unsupported and nothing is written
        // for that key.
        if (v is Float) {
            editor.putFloat(key, v)
        } else if (v is Int) {
            editor.putInt(key, v)
        } else if (v is Boolean) {
            editor.putBoolean(key, v)
        } else {
            Logger.logException(IllegalArgumentException("unsupported type val($key)!"))
        }
    }

    /**
     * Returns null for unknown keys; callers that need a value should use getIntPref, which throws
     * instead.
     */
    fun getDefault(pKey: String): Any? {
        return defaults[pKey]
    }

    /**
     * The stored default is the fallback when prefs has no value for the key; a missing default or
     * a non-Int default raises IllegalStateException.
     */
    fun getIntPref(prefs: SharedPreferences, key: String): Int {
        val defaultValue = getDefault(key) ?: throw IllegalStateException("No default value for $key")
        return try {
            prefs.getInt(key, defaultValue as Int)
        } catch (e: ClassCastException) {
            throw IllegalStateException("Default value type not fitting for key $key")
        }
    }

    /**
     * Apply the default values for the styling to SharedPreferences.
     */
    fun applyDefaults(ctx: Context, prefs: SharedPreferences, force: Boolean) {
        // The "already applied" flag lives in its own preferences file, so it survives whatever
        // happens to the styling keys in prefs.
        val appPrefs = ctx.getSharedPreferences("_colors_and_style", Context.MODE_PRIVATE)
        // Without force, this runs only once per install; with force, it overwrites any values the
        // user has chosen for these keys.
        if (force || !appPrefs.getBoolean("_has_set_default_values", false)) {
            // Only the keys listed below are written, and the route edit entries are not among
            // them.
            val ed = prefs.edit()
            putDefault(ed, "pref_loc_overlay_style_line_width_int")
            putDefault(ed, "pref_loc_overlay_style_color")

            putDefault(ed, "pref_live_track_style_line_width_int")
            putDefault(ed, "pref_live_track_style_color")
            putDefault(ed, "pref_live_track_style_type_bc")

            putDefault(ed, "pref_track_style_line_width_int")
            putDefault(ed, "pref_track_style_color")

            putDefault(ed, "pref_route_style_line_width_int")
            putDefault(ed, "pref_route_style_color")
            ed.apply()

            // The flag is set only after the style edit has been queued, and both commits use the
            // asynchronous apply.
            appPrefs.edit().putBoolean("_has_set_default_values", true).apply()
        }
    }

    /**
     * The factory lambda builds a PrefDefaults from the Context passed to SingletonHolder; the
     * helpers below use no instance state.
     */
    companion object : SingletonHolder<PrefDefaults, Context>({ PrefDefaults(it) }) {

        fun getGridLabelSize(ctx: Context, prefs: SharedPreferences): Float {
            // Unrecognized or missing values fall back to the medium size, just like an explicit
            // "medium".
            val labelSize = prefs.getString("list_gridoverlay_labelsize", "medium")
            val res = ctx.resources
            return when (labelSize) {
                "small" -> res.getDimension(R.dimen.grid_label_size_small)
                "medium" -> res.getDimension(R.dimen.grid_label_size_medium)
                "large" -> res.getDimension(R.dimen.grid_label_size_large)
                else -> res.getDimension(R.dimen.grid_label_size_medium)
            }
        }

        fun getGridLineColor(ctx: Context, prefs: SharedPreferences): Int {
            return prefs.getInt("pref_gridoverlay_line_color", ContextCompat.getColor(ctx, R.color.grid_line_color))
        }

        // "thin" is derived from the base width rather than having its own resource; for example,
        // a 3.0 base gives 1.98. Any other value, including null, gives the normal width.
        fun getGridLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val lineWidth = prefs.getString("pref_gridoverlay_line_width", "normal")
            val res = ctx.resources
            return if ("thin" == lineWidth)
                res.getDimension(R.dimen.base_line_width) * 0.66f
            else if ("wide" == lineWidth)
                res.getDimension(R.dimen.grid_line_width_wide)
            else
                res.getDimension(R.dimen.grid_line_width_normal)
        }

        // Only "utm" selects UTM; null, "latlon" and any other string give LATLON.
        fun parseCoordinateSystem(s: String?): GridOverlay.CoordinateSystem {
            return if ("latlon" == s) GridOverlay.CoordinateSystem.LATLON else if ("utm" == s) GridOverlay.CoordinateSystem.UTM else GridOverlay.CoordinateSystem.LATLON
        }

        fun getLiveTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            // -1 marks an absent key, because real progress values are never negative and so
            // cannot collide with it.
            val seekIntVal = prefs.getInt("pref_live_track_style_line_width_int", -1)
            val res = ctx.resources
            return if (seekIntVal == -1) {
                res.getDimension(R.dimen.live_track_line_width_default)
            } else {
                val defLineWidth = res.getDimension(R.dimen.live_track_line_width_min)
                val defLineWidthMax = res.getDimension(R.dimen.live_track_line_width_max)
                SliderHelper.progressToValue(seekIntVal, defLineWidth, defLineWidthMax)
            }
        }

        fun getLocOverlayLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val seekIntVal = prefs.getInt("pref_loc_overlay_style_line_width_int", -1)
            val res = ctx.resources
            // This fallback comes from the base line width, not from the loc overlay default
            // dimension that the constructor stores.
            return if (seekIntVal == -1) {
                UnitConverter.roundToHalfStep(res.getDimension(R.dimen.base_line_width), 4)
            } else {
                val defLineWidth = res.getDimension(R.dimen.loc_overlay_line_width_min)
                val defLineWidthMax = res.getDimension(R.dimen.loc_overlay_line_width_max)
                SliderHelper.progressToValue(seekIntVal, defLineWidth, defLineWidthMax)
            }
        }

        fun getRouteLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val seekIntVal = prefs.getInt("pref_route_style_line_width_int", -1)
            val res = ctx.resources
            return if (seekIntVal == -1) {
                res.getDimension(R.dimen.route_line_width_default)
            } else {
                val defLineWidth = res.getDimension(R.dimen.route_line_width_min)
                val defLineWidthMax = res.getDimension(R.dimen.route_line_width_max)
                SliderHelper.progressToValue(seekIntVal, defLineWidth, defLineWidthMax)
            }
        }

        // Same progress-to-width mapping as the other width getters, written with early returns.
        fun getTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val seekIntVal = prefs.getInt("pref_track_style_line_width_int", -1)
            val res = ctx.resources
            if (seekIntVal == -1) {
                return res.getDimension(R.dimen.track_line_width_default)
            }
            val defLineWidth = res.getDimension(R.dimen.track_line_width_min)
            val defLineWidthMax = res.getDimension(R.dimen.track_line_width_max)

            return SliderHelper.progressToValue(seekIntVal, defLineWidth, defLineWidthMax)
        }

        fun getWaypointScale(prefs: SharedPreferences): Float {
            // The stored percentage is added to 1, so 50 gives 1.5 and a missing key gives 1.0.
            val scale100 = prefs.getInt("wp.size_100", 0)
            return 1f + scale100 / 100f
        }
    }
}
