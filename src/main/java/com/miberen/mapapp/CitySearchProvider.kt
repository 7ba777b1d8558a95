/*
 * Looks up cities in a local SQLite table by label prefix and turns up to five matching rows into
 * Place results. The database handle is opened once, at construction. If opening it throws, the
 * error is logged and every later search returns null instead of a list.
 */
package com.miberen.mapapp

import model.BoundingBox

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location

import app.geo.Logger
import app.geocode.Place
import app.geocode.SearchProvider

import java.util.Locale

/**
 * [SearchProvider] implementation for providing search results for cities.
 *
 */
class CitySearchProvider(context: Context) : SearchProvider {

    override val isEnabled = true

    override fun supportsOffline() = true

    /**
     * Stays null when opening the cities database failed. search checks it first and returns null
     * in that case.
     */
    private var database: SQLiteDatabase? = null

    init {
        try {
            database = CitiesDatabase.getInstance(context).database
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapviewBounds: BoundingBox,
        location: Location?
    ): ArrayList<Place>? {
        database?.let { db ->
            val result = ArrayList<Place>()
            // Trimming and lowercasing with Locale.ROOT pairs with lower(label) in the query, so
            // matching ignores case: " Ber " becomes the pattern "ber%", which matches "Berlin".
            val term = searchTerm.trim().lowercase(Locale.ROOT)

            val whereClause = "lower(label) LIKE ?"
            try {
                // The last argument caps the query at five rows. A null cursor returns the
                // still-empty list.
                val c = db.query("cities", CITY_COLUMNS, whereClause, arrayOf("$term%"), null, null, null, "5")
                    ?: return result

                // use closes the cursor even when reading a row throws.
                c.use { cur ->
                    if (cur.moveToFirst()) {
                        do {
                            val resultText = cur.getString(cur.getColumnIndex("label"))
                            val lat = cur.getDouble(cur.getColumnIndex("lat"))
                            val lon = cur.getDouble(cur.getColumnIndex("lon"))
                            // Each row becomes a Place carrying the localized city string, the
                            // label, its coordinates and an empty string.
                            result.add(
                                Place(
                                    ctx.getString(R.string.city),
                                    resultText,
                                    lat,
                                    lon,
                                    ""
                                )
                            )
                        } while (cur.moveToNext())
                    }
                }
            } catch (e: Exception) {
                // A query or read error is logged, and whatever rows were collected before it are
                // still returned.
                Logger.log(e)
            }

            return result
        }

        // Reached only when the database could not be opened.
        return null
    }

    companion object {
        /**
         * Column names for requests.
         */
        val CITY_COLUMNS = arrayOf("label", "lat", "lon")
    }
}
