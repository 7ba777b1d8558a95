/*
 * Groups search results under a category key, gives the key a localized label, and passes the
 * group between Android components as a Parcelable. The parcel holds the key and then the result
 * array, and the parcel constructor reads them back in that order.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.search.SearchResult

class SearchCategory(private val category: String): Parcelable {
    val results = ArrayList<SearchResult>()
    /**
     * Not written to the parcel, so a copy read back starts at -1 again.
     */
    var relevance = -1f

    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        val parcelables = parcel.readParcelableArray(SearchCategory::class.java.classLoader)
        // A null or empty array leaves results empty.
        if (parcelables?.isNotEmpty() == true) {
            parcelables.forEach {
                results.add(it as SearchResult)
            }
        }
    }

    fun getLabel(ctx: Context): String {
        // Known keys map to string resources; any other key is shown as is.
        return when (category) {
            "POI" -> ctx.getString(R.string.poi)
            "Place Name" -> ctx.getString(R.string.placeName)
            "Coordinate" -> ctx.getString(R.string.coordinate)
            "Waypoint" -> ctx.getString(R.string.waypoint)
            "Route" -> ctx.getString(R.string.route)
            "Track" -> ctx.getString(R.string.track)
            "Nearby" -> ctx.getString(R.string.nearby)
            else -> category
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeParcelableArray(results.toTypedArray(), 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchCategory> {
        override fun createFromParcel(parcel: Parcel): SearchCategory {
            return SearchCategory(parcel)
        }

        override fun newArray(size: Int): Array<SearchCategory?> {
            return arrayOfNulls(size)
        }
    }
}
