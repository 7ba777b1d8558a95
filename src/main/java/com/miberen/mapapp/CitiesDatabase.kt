package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import formats.GpxExporter
import model.Waypoint
import app.geo.FileUtils
import app.geo.Logger
import java.io.File
import java.io.IOException

/**
 * Utility class for the database shipping with the app for the city search.
 *
 */
class CitiesDatabase private constructor(ctx: Context) : DatabaseProvider {

    private val db: SQLiteDatabase

    companion object : DatabaseTaskBase<CitiesDatabase>(::CitiesDatabase)

    override fun getDatabase(): SQLiteDatabase = db

    init {
        val appCtx = ctx.applicationContext

        // The asset is only copied when no cities.db exists yet. A failed copy is only logged, and
        // the helper below still opens that path.
        if (!ctx.getDatabasePath("cities.db").exists()) {
            try {
                copyAssetDatabase(appCtx)
            } catch (e: IOException) {
                Logger.logError(e)
            }
        }

        // The helper version comes from ServiceLocator. Raising it triggers onUpgrade, which
        // overwrites the file with the asset copy.
        val vCode = ServiceLocator.getInstance(appCtx).citiesDbVersion()

        db = CitiesOpenHelper(appCtx, vCode).readableDatabase
    }

    private inner class CitiesOpenHelper(ctx: Context, version: Int) :
        SQLiteOpenHelper(ctx, "cities.db", null, version) {

        private val appContext: Context = ctx.applicationContext

        /**
         * Nothing is created here; the tables come from the copied asset file.
         */
        override fun onCreate(db: SQLiteDatabase) {}

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < newVersion) {
                try {
                    copyAssetDatabase(appContext)
                } catch (e: IOException) {
                    Logger.logError(e)
                }
            }
        }
    }

    /**
     * Copy the database from the assets folder into the app's database directory.
     *
     * @param ctx The [Context].
     */
    @Throws(IOException::class)
    private fun copyAssetDatabase(ctx: Context) {
        FileUtils.copyStreamToFile(
            ctx.assets.open("cities.db"), ctx.getDatabasePath("cities.db")
        )
    }

    /**
     * Export all entries in the 'cities' DB to a GPX file.
     *
     * @param ctx A [Context].
     * @param toDir The directory to write the file to.
     * @return The resulting [File].
     * @see GpxExporter
     */
    fun exportCitiesGpx(ctx: Context, toDir: File): File {
        val wpList = mutableListOf<Waypoint>()
        val name = "${ctx.packageName}_cities.gpx"
        val outFile = File(toDir, name)

        database.query(
            "cities",
            CitySearchProvider.CITY_COLUMNS,
            null,
            null,
            null,
            null,
            null
        ).use { c ->
            while (c.moveToNext()) {
                val lng = c.getDouble(c.getColumnIndex("lon"))
                val lat = c.getDouble(c.getColumnIndex("lat"))
                val label = c.getString(c.getColumnIndex("label"))

                // Every row becomes a waypoint with id -1. The whole table is held in memory
                // before the export writes it.
                Waypoint(label, lat, lng, -1L).also {
                    wpList.add(it)
                }
            }
        }
        val gpxExporter = GpxExporter(ctx.getString(R.string.gpxCreator))

        return gpxExporter.export(ctx, outFile, wpList, name)
    }

    /**
     * Fetch the city count.
     *
     * @return The result of the query with the rows-count for 'cities', or -1 on error.
     */
    fun getCityCount(): Long {
        // Returns -1 on any failure, so callers can tell an error apart from an empty table, which
        // gives 0.
        return try {
            val sql = "SELECT COUNT(*) FROM cities"
            database.compileStatement(sql).use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            Logger.logError(e)
            -1
        }
    }
}
