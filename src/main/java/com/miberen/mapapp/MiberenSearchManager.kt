/*
 * Runs a place search across several providers in parallel, groups the hits by their label, and
 * keeps an SQLite history of terms that returned results. search calls runSearch, which submits
 * one task per usable provider to a new thread pool, waits up to five seconds, then copies the
 * shared result list. search then splits that copy into CategorizedSearchResults and sorts each
 * group by distance or by term. When no network is connected, providers that do not support
 * offline use are skipped. The history table feeds findSearchTerms, and SuggestionCursorAdapter
 * turns that cursor's rows back into term text.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.ConnectivityManager
import android.os.Parcel
import android.os.Parcelable
import androidx.cursoradapter.widget.SimpleCursorAdapter
import model.BoundingBox
import app.geocode.CoordinateSearchProvider
import app.geocode.MgrsSearchProvider
import app.geocode.RegexSearchProvider
import app.search.OsmSearchProvider
import app.geocode.NominatimSearchProvider
import app.geocode.SearchProvider
import app.geocode.Place as SearchResult
import geocoding.provider.What3WordsProvider
import app.geo.Logger as ErrorLogger
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Singleton + Factory Class to manage searches.
 */
class MiberenSearchManager private constructor(context: Context) {

	/**
	 * Holds the application context, so the instance never keeps an Activity alive.
	 */
	private val context: Context

	/**
	 * Opened once in init and used by every history method. The table it holds is created by
	 * DatabaseHelper.onCreate.
	 */
	private val database: SQLiteDatabase

	private val searchProviders = ArrayList<SearchProvider>()
	/**
	 * Location providers run only when runSearch receives a non-null location, and they are given
	 * that location.
	 */
	private val locationProviders = ArrayList<SearchProvider>()

	/**
	 * Set to the number of search providers, which is five here. Six tasks run when a location is
	 * given, so the sixth waits in the executor's unbounded queue until a thread is free.
	 */
	private val maxThreads: Int
	private val corePoolSize: Int

	private val connectivityManager: ConnectivityManager

	init {
		this.context = context.applicationContext

		// writableDatabase creates search.db on first use through DatabaseHelper.
		this.database = DatabaseHelper(this.context).writableDatabase

		// The offline provider: the cities of the bundled cities.db.
		searchProviders.add(CitySearchProvider(this.context))

		searchProviders.add(RegexSearchProvider())
		searchProviders.add(MgrsSearchProvider())
		searchProviders.add(CoordinateSearchProvider(What3WordsProvider(this.context)))
		searchProviders.add(NominatimSearchProvider())

		locationProviders.add(OsmSearchProvider())

		maxThreads = searchProviders.size
		corePoolSize = maxThreads

		connectivityManager = this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	}

	private class SearchThreadFactory : ThreadFactory {
		private val securityManager: SecurityManager?

		private val group: ThreadGroup
		private val threadNumber = AtomicInteger(1)

		init {
			securityManager = System.getSecurityManager()
			group = securityManager?.threadGroup ?: Thread.currentThread().threadGroup
		}

		override fun newThread(r: Runnable): Thread {
			// Threads are named "1", "2" and so on. Each runSearch builds a new factory, so the
			// numbering starts again at 1 for every search.
			val t = Thread(group, r, "" + threadNumber.andIncrement, 0)
			if (t.isDaemon) {
				t.isDaemon = false
			}

			// Search threads are non-daemon and get the lowest priority, so they yield to the UI
			// thread.
			t.priority = Thread.MIN_PRIORITY
			return t
		}
	}

	/**
	 * Runs one provider and merges its hits into the list shared by all tasks of the same search.
	 */
	private class SearchTask(
		private val provider: SearchProvider,
		private val context: Context,
		private val searchTerm: String,
		private val box: BoundingBox,
		private val results: ArrayList<SearchResult>
	) : Runnable {

		override fun run() {
			val searchResults = provider.search(context, searchTerm, box, null)
			if (searchResults != null && searchResults.size > 0) {
				for (r in searchResults) {
					// Several pool threads append to the same ArrayList, so the duplicate check
					// and the add must happen under one lock. contains relies on the result type's
					// equals, so a hit returned by two providers is kept once.
					synchronized(results) {
						if (!results.contains(r)) results.add(r)
					}
				}
			}
		}
	}

	/**
	 * Same as SearchTask, except that the provider also receives the location.
	 */
	private class LocationSearchTask(
		private val provider: SearchProvider,
		private val context: Context,
		private val searchTerm: String,
		private val box: BoundingBox,
		private val location: Location,
		private val results: ArrayList<SearchResult>
	) : Runnable {

		override fun run() {
			val searchResults = provider.search(context, searchTerm, box, location)
			if (searchResults != null && searchResults.size > 0) {
				for (r in searchResults) {
					synchronized(results) {
						if (!results.contains(r)) results.add(r)
					}
				}
			}
		}
	}

	/**
	 * Do the actual search.
	 *
	 * @param ctx        the context to use
	 * @param searchTerm the term to search
	 * @param box        the bounding box a search result should be in (e.g. map view)
	 * @param loc        a location which can be used for sorting depending on [sortByLoc]
	 * @param sortByLoc  if true, the results are sorted by distance-to-location (or by term if no location is given).
	 * Otherwise only their distance to the location is set.
	 * @return a [List] of [SearchResult]s.
	 */
	private fun runSearch(
		ctx: Context,
		searchTerm: String,
		box: BoundingBox,
		loc: Location?,
		sortByLoc: Boolean
	): ArrayList<SearchResult>? {
		// Stays false when no provider is eligible. In that case the method returns null instead
		// of an empty list.
		var processed = false

		val ai = connectivityManager.activeNetworkInfo
		// With no active network, activeNetworkInfo is null and the search counts as offline.
		val isOnline = ai != null && ai.isConnected

		val executor = createExecutor()
		val tmpResults = ArrayList<SearchResult>()

		for (p in searchProviders) {
			if (!isOnline && !p.supportsOffline()) continue

			executor.submit(SearchTask(p, ctx, searchTerm, box, tmpResults))
			processed = true
		}

		if (loc != null) {
			for (p in locationProviders) {
				if (!isOnline && !p.supportsOffline()) continue

				executor.submit(LocationSearchTask(p, ctx, searchTerm, box, loc, tmpResults))
				processed = true
			}
		}

		if (!processed)
			return null

		try {
			executor.shutdown()
			executor.awaitTermination(5000, TimeUnit.MILLISECONDS)

			// After the five-second wait, a task that is still running may keep adding to
			// tmpResults, but its late hits are not in this copy.
			val results = synchronized(tmpResults) { ArrayList<SearchResult>(tmpResults) }

			// search passes false, so in that path the scores become distances only when loc is
			// given. Otherwise the scores stay as the providers set them.
			if (sortByLoc) sortResults(results, loc, searchTerm)
			else {
				loc?.apply {
					// score holds the distance in metres to loc.
					for (r in results) r.score = r.location.distanceTo(this)
				}
			}

			// Only terms that produced at least one hit are stored in the history, and they are
			// trimmed first.
			if (results.isNotEmpty()) saveSearchTerm(searchTerm.trim())

			return results

		} catch (e: InterruptedException) {
			// Restores the interrupt flag after logging. The caller then receives null.
			Thread.currentThread().interrupt()
			ErrorLogger.log(e)
		}

		return null
	}

	/**
	 * Core and maximum sizes are equal, and the queue is unbounded, so the pool never grows beyond
	 * corePoolSize.
	 */
	private fun createExecutor() = ThreadPoolExecutor(
		corePoolSize,
		maxThreads,
		5000,
		TimeUnit.SECONDS,
		LinkedBlockingQueue()
	).apply {
		setThreadFactory(SearchThreadFactory())
	}

	/**
	 * Orders exact name matches first, then names starting with the term, then names containing
	 * it, and otherwise alphabetically. For "ber": "Ber", "Berlin", "Hamberg". Case is folded with
	 * the root locale.
	 */
	class TermComparator(searchTerm: String) : Comparator<SearchResult> {
		private val lowerTerm = searchTerm.lowercase()

		override fun compare(isr0: SearchResult, isr1: SearchResult) = compareByTerm(isr0, isr1)

		private fun compareByTerm(isr0: SearchResult, isr1: SearchResult): Int {
			val s0 = isr0.title.lowercase()
			val s1 = isr1.title.lowercase()

			// A result of 0 means the title equals the term, ignoring case.
			val c0 = lowerTerm.compareTo(s0)
			val c1 = lowerTerm.compareTo(s1)

			// A negative value puts isr0 first. The extreme constants only push a match ahead of a
			// non-match in each tier: exact match, then prefix, then substring. Two results in the
			// same tier are ordered by title.
			return when {
				c0 == 0 && c1 == 0 -> 0
				c0 == 0 -> Integer.MIN_VALUE + 1
				c1 == 0 -> Integer.MAX_VALUE

				s0.startsWith(lowerTerm) && s1.startsWith(lowerTerm) -> s0.compareTo(s1)
				s0.startsWith(lowerTerm) -> Integer.MIN_VALUE + 2
				s1.startsWith(lowerTerm) -> Integer.MAX_VALUE - 1

				s0.contains(lowerTerm) && s1.contains(lowerTerm) -> s0.compareTo(s1)
				(s0.contains(lowerTerm)) -> Integer.MIN_VALUE + 3
				(s1.contains(lowerTerm)) -> Integer.MAX_VALUE - 2

				else -> s0.compareTo(s1)
			}
		}
	}

	class DistanceComparator : Comparator<SearchResult> {

		override fun compare(o1: SearchResult, o2: SearchResult) = compareResults(o1, o2)

		/**
		 * Ascending score. After sortResults has stored distances in metres, the nearest result
		 * comes first.
		 */
		private fun compareResults(sr0: SearchResult, sr1: SearchResult) =
			sr0.score.compareTo(sr1.score)
	}

	class ScoreComparator : Comparator<CategorizedSearchResults> {

		override fun compare(o1: CategorizedSearchResults, o2: CategorizedSearchResults): Int =
			compareScores(o1, o2)

		/**
		 * Ascending score, so a category whose score is a smaller distance is listed earlier.
		 */
		private fun compareScores(sr0: CategorizedSearchResults, sr1: CategorizedSearchResults) =
			sr0.score.compareTo(sr1.score)
	}

	private fun sortCategories(list: ArrayList<CategorizedSearchResults>) =
		list.sortWith(ScoreComparator())

	private fun sortResults(
		list: ArrayList<SearchResult>,
		loc: Location?,
		searchTerm: String
	) {

		// With a location, each score is overwritten by the distance in metres. Without one, the
		// existing scores are ignored and the results are sorted by title.
		val comp = if (loc != null) {
			for (r in list) r.score = r.location.distanceTo(loc)
			DistanceComparator()
		} else TermComparator(searchTerm)

		list.sortWith(comp)
	}

	/**
	 * Save the search term into the database.
	 *
	 * @param searchTerm the term to use
	 */
	private fun saveSearchTerm(searchTerm: String) {
		val cv = ContentValues()
		var added = false

		// COLLATE NOCASE makes "Berlin" and "berlin" the same entry, though SQLite folds only
		// ASCII letters this way.
		val c = database.rawQuery(
			"SELECT _id , term FROM searches WHERE term =? COLLATE NOCASE;",
			arrayOf(searchTerm)
		)

		c.use {
			// For an existing term, only its time is refreshed, so the row keeps its id and its
			// original spelling.
			if (it.moveToFirst()) {
				added = true

				val id = it.getLong(it.getColumnIndex("_id"))
				cv.put("time", System.currentTimeMillis())
				database.update("searches", cv, "_id=?", arrayOf(id.toString()))
				ErrorLogger.log("Search term $searchTerm already present, db entry updated...")
			}
		}

		// Insert path: the term is new, so a row is written with both time and term.
		if (!added) {
			cv.put("time", System.currentTimeMillis())
			cv.put("term", searchTerm)
			database.insert("searches", "term", cv)
		}
	}

	/**
	 * @return the number of stored search terms.
	 */
	fun count(): Int = DatabaseUtils.queryNumEntries(database, "searches").toInt()

	/**
	 * Deletes all stored search terms.
	 */
	fun clear() {
		database.delete("searches", null, null)
	}

	fun findSearchTerms(text: String): Cursor? {
		return try {
			// Prefix match: "ber" becomes the pattern "ber%". The columns include _id, which
			// cursor adapters require.
			database.query("searches", columns, "term LIKE ?", arrayOf("$text%"), null, null, null)
		} catch (e: Exception) {
			ErrorLogger.log(e)
			null
		}
	}

	/**
	 * Do the search for the given term, the map view bounds, and optional a location.
	 *
	 * @param ctx        the context to use.
	 * @param searchTerm the term to use.
	 * @param mapViewBounds the bounding box the search result should be in (e.g. the current map views bounds)
	 * @param location   an optional location that can be used for sort-by-distance-to.
	 */
	fun search(
		ctx: Context,
		searchTerm: String,
		mapViewBounds: BoundingBox,
		location: Location?
	): ArrayList<CategorizedSearchResults> {

		val categorizedResults = ArrayList<CategorizedSearchResults>()

		val results: ArrayList<SearchResult>? =
			runSearch(ctx, searchTerm, mapViewBounds, location, false)

		if (!results.isNullOrEmpty()) {
			// Numbers each result from 1 in the order runSearch returned it, before the results
			// are grouped.
			results.forEachIndexed { idx, sr -> sr.zoomLevel = idx + 1 }

			val categoryMap = HashMap<String, CategorizedSearchResults>()

			for (sr in results) {
				val cat = sr.label

				// Creates a category the first time its label is seen and registers it in the map.
				val catRes = categoryMap[cat] ?: CategorizedSearchResults(cat).apply {
					categoryMap[cat] = this
				}
				catRes.results.add(sr)

				// The category's score ends up as the score of its last added result. With a
				// location, that score is a distance.
				catRes.score = sr.score
			}

			// HashMap key order is not defined, so without a location the categories come out in
			// no set order.
			for (s in categoryMap.keys) {
				val cr = categoryMap[s]
				if (cr != null) {
					sortResults(cr.results, location, searchTerm)
					categorizedResults.add(cr)
				}
			}

			// Categories are ordered only when a location exists, because only then are the scores
			// comparable distances.
			if (categorizedResults.isNotEmpty() && location != null)
				sortCategories(categorizedResults)
		}
		return categorizedResults
	}

	class CategorizedSearchResults(private val category: String) : Parcelable {

		/**
		 * Reads the category first and then the results, the same order writeToParcel writes them.
		 * The score is not in the parcel, so an unparcelled instance has a score of -1.
		 */
		constructor(parcel: Parcel) : this(parcel.readString()!!) {
			parcel.readParcelableArray(javaClass.classLoader)?.forEach {
				results.add(it as SearchResult)
			}
		}

		val results = ArrayList<SearchResult>()

		/**
		 * Stays -1 until search adds a result.
		 */
		var score = -1f

		fun getDisplayName(ctx: Context): String {
			// Known provider labels map to localized strings. Any other label is shown as it is.
			return when (category) {
				"Place Name" -> ctx.getString(R.string.place_name)
				"Nearby" -> ctx.getString(R.string.nearby)
				"POI" -> ctx.getString(R.string.poi)
				"Coordinate" -> ctx.getString(R.string.coordinates)
				"Waypoint" -> ctx.getString(R.string.waypoints)
				else -> category
			}
		}

		override fun describeContents(): Int {
			return 0
		}

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			with(parcel) {
				writeString(category)
				writeParcelableArray(results.toTypedArray(), 0)
			}
		}

		companion object CREATOR : Parcelable.Creator<CategorizedSearchResults> {
			override fun createFromParcel(parcel: Parcel): CategorizedSearchResults {
				return CategorizedSearchResults(parcel)
			}

			override fun newArray(size: Int): Array<CategorizedSearchResults?> {
				return arrayOfNulls(size)
			}
		}
	}

	/**
	 * The SQLite based [SQLiteOpenHelper] implementation for the db.
	 */
	private class DatabaseHelper(ctx: Context) : SQLiteOpenHelper(ctx, DATABASE_NAME, null, 1) {

		/**
		 * Stores one row per distinct term. time holds the last use in epoch milliseconds.
		 */
		override fun onCreate(database: SQLiteDatabase?) {
			database!!.execSQL(
				"CREATE TABLE IF NOT EXISTS searches (" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
						"time INTEGER NOT NULL," +
						"term TEXT NOT NULL);"
			)
		}

		override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
		}

		companion object {
			const val DATABASE_NAME = "search.db"
		}
	}

	class SuggestionCursorAdapter(
		context: Context,
		layout: Int,
		c: Cursor,
		from: Array<String>,
		to: IntArray,
		flags: Int
	) : SimpleCursorAdapter(context, layout, c, from, to, flags) {

		/**
		 * Gives the stored term as the text a picked suggestion turns into.
		 */
		override fun convertToString(cursor: Cursor): CharSequence {
			val colIdx = cursor.getColumnIndex("term")
			return cursor.getString(colIdx)
		}
	}

	/**
	 * Supplies the factory that hands the given Context to the private constructor.
	 */
	companion object : SingletonHolder<MiberenSearchManager, Context>(
		object : Function1<Context, MiberenSearchManager> {
			override fun invoke(p1: Context): MiberenSearchManager {
				return MiberenSearchManager(p1)
			}

		}
	) {
		private val columns = arrayOf("_id", "term", "time")

	}
}
