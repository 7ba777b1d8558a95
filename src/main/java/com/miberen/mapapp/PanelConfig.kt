/*
 * Builds lists of default field ids for each panel, capped at the number of views the panel has,
 * plus a preferences key that depends on screen orientation. Each nested subclass fills its list
 * in a fixed priority order through addIfBelowLimit. Each also places the id chosen by the
 * coordinate-format preference at its own position in that order. The subclass then passes the
 * list and a preferences name to the base constructor, whose init rejects empty input and appends
 * an orientation suffix to the name.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.View

import androidx.preference.PreferenceManager

abstract class PanelConfig(ctx: Context, val views: ArrayList<View>, defFields: ArrayList<Int>, prefsName: String?) {

    /**
     * This is declared before the init block so it is assigned before init checks it, because
     * property initialisers and init blocks run in source order.
     */
    val defaultFields: ArrayList<Int> = defFields

    companion object {

        /**
         * Appends id only while the list is shorter than views. Once the cap is reached, every
         * later call changes nothing and returns false; with views 3, the list stops at three ids.
         */
        fun addIfBelowLimit(defaultFields: ArrayList<Int>, views: Int, id: Int): Boolean {
            return if (defaultFields.size < views) {
                defaultFields.add(id)
                true
            } else {
                false
            }
        }

        /**
         * Maps the preference "pref_def_coord_format" to the id of the coordinate field to show.
         */
        fun getDefaultCoordFormat(ctx: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            // A missing preference falls back to the latlon value, which, like any unrecognised
            // value, maps to 23.
            return when (prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")) {
                "pref_def_coords_mgrs" -> 41
                "pref_def_coords_utm" -> 40
                else -> 23
            }
        }
    }


    class DefaultFieldsMain(ctx: Context, views: ArrayList<View>, prefsName: String) :
        PanelConfig(ctx, views, buildDefaultFields(ctx, views.size), prefsName) {

        companion object {

            /**
             * This sits in a companion object because it runs as a superclass constructor
             * argument, before the instance exists. With three views the result is [1, 2, 3], and
             * the coordinate-format id appears only from five views up.
             */
            private fun buildDefaultFields(context: Context, views: Int): ArrayList<Int> {
                val ids = ArrayList<Int>()
                addIfBelowLimit(ids, views, 1)
                addIfBelowLimit(ids, views, 2)
                addIfBelowLimit(ids, views, 3)
                addIfBelowLimit(ids, views, 4)
                addIfBelowLimit(ids, views, getDefaultCoordFormat(context))
                addIfBelowLimit(ids, views, 19)
                addIfBelowLimit(ids, views, 7)
                addIfBelowLimit(ids, views, 8)
                addIfBelowLimit(ids, views, 10)
                addIfBelowLimit(ids, views, 52)
                addIfBelowLimit(ids, views, 14)
                addIfBelowLimit(ids, views, 15)
                addIfBelowLimit(ids, views, 16)
                addIfBelowLimit(ids, views, 18)
                addIfBelowLimit(ids, views, 9)
                addIfBelowLimit(ids, views, 28)
                addIfBelowLimit(ids, views, 12)
                return ids
            }
        }
    }

    class DefaultFieldsLocation(ctx: Context, views: ArrayList<View>) :
        PanelConfig(ctx, views, buildDefaultFields(ctx, views.size), "omDfLocMe") {

        companion object {

            /**
             * Here the coordinate-format id comes first, so with two views the result is that id
             * followed by 7.
             */
            private fun buildDefaultFields(context: Context, views: Int): ArrayList<Int> {
                val ids = ArrayList<Int>()
                addIfBelowLimit(ids, views, getDefaultCoordFormat(context))
                addIfBelowLimit(ids, views, 7)
                addIfBelowLimit(ids, views, 33)
                addIfBelowLimit(ids, views, 19)
                addIfBelowLimit(ids, views, 1)
                addIfBelowLimit(ids, views, 3)
                return ids
            }
        }
    }

    class DefaultFieldsGoto(ctx: Context, views: ArrayList<View>) :
        PanelConfig(ctx, views, DefaultFieldsGoto.buildDefaultFields(ctx, views.size), "omDfGt") {

        companion object {
            /**
             * The coordinate-format id comes last here, so it is included only when there are at
             * least six views.
             */
            private fun buildDefaultFields(context: Context, views: Int): ArrayList<Int> {
                val ids = ArrayList<Int>()
                addIfBelowLimit(ids, views, 16)
                addIfBelowLimit(ids, views, 14)
                addIfBelowLimit(ids, views, 7)
                addIfBelowLimit(ids, views, 1)
                addIfBelowLimit(ids, views, 4)
                addIfBelowLimit(ids, views, getDefaultCoordFormat(context))
                return ids
            }
        }
    }

    class DefaultFieldsRoute(ctx: Context, views: ArrayList<View>) :
        PanelConfig(ctx, views, DefaultFieldsRoute.buildDefaultFields(ctx, views.size), "omDfRt") {

        companion object {
            /**
             * As in the goto panel, six views are needed before the coordinate-format id makes it
             * into the list.
             */
            private fun buildDefaultFields(context: Context, views: Int): ArrayList<Int> {
                val ids = ArrayList<Int>()
                addIfBelowLimit(ids, views, 16)
                addIfBelowLimit(ids, views, 14)
                addIfBelowLimit(ids, views, 32)
                addIfBelowLimit(ids, views, 7)
                addIfBelowLimit(ids, views, 1)
                addIfBelowLimit(ids, views, getDefaultCoordFormat(context))
                return ids
            }
        }
    }

    class DefaultFieldsRouteCalc(ctx: Context, views: ArrayList<View>) :
        PanelConfig(ctx, views, DefaultFieldsRouteCalc.buildDefaultFields(ctx, views.size), "omDfRc") {

        companion object {
            /**
             * Starts with 1 and 24, so even a single-view panel shows field 1.
             */
            private fun buildDefaultFields(context: Context, views: Int): ArrayList<Int> {
                val ids = ArrayList<Int>()
                addIfBelowLimit(ids, views, 1)
                addIfBelowLimit(ids, views, 24)
                addIfBelowLimit(ids, views, 26)
                addIfBelowLimit(ids, views, 2)
                addIfBelowLimit(ids, views, 7)
                addIfBelowLimit(ids, views, getDefaultCoordFormat(context))
                return ids
            }
        }
    }

    val prefsKey: String

    init {
        // Zero views also give an empty capped list, so both checks reject the same case. Any
        // non-empty views list gets at least one default id.
        if (views.isEmpty() || defaultFields.isEmpty()) {
            throw IllegalArgumentException()
        }
        // prefsName is nullable in the base signature but still required, and every subclass shown
        // passes a non-null name.
        prefsName ?: throw IllegalArgumentException()
        // The key joins the name with a suffix from the R.bool.isLandscape resource, so omDfGt
        // becomes omDfGt_land or omDfGt_port. This lets each orientation keep its own stored
        // fields.
        prefsKey =
            StringBuilder(prefsName).append(if (ctx.resources.getBoolean(R.bool.isLandscape)) "_land" else "_port").toString()
    }
}
