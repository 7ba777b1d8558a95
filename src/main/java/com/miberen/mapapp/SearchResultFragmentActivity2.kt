package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.widget.ArrayAdapter
import android.widget.ListView
import app.geocode.Place
import model.GeoPoint2
import navigation.InstructionFormatter

/**
 * The search results the map screen hands over: the search text as title ("title"), each result
 * of the list "results" by its title, with its distance from the location "loc.prc" when one is
 * given. A picked row goes back to the map, which shows that place with its sheet.
 */
class SearchResultFragmentActivity2 : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val loc = intent.getParcelableExtra<Location>("loc.prc")
        val results = intent.getParcelableArrayListExtra<Parcelable>("results") ?: arrayListOf()
        val formatter = InstructionFormatter()
        val rows = results.map { r ->
            val name = (r as? Place)?.title ?: r.toString()
            if (loc != null && r is GeoPoint2) {
                val d = FloatArray(1)
                Location.distanceBetween(loc.latitude, loc.longitude, r.latitude, r.longitude, d)
                name + " (" + formatter.formatDistance(this, d[0].toDouble()) + ")"
            } else {
                name
            }
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        list.setOnItemClickListener { _, _, pos, _ ->
            startActivity(Intent(this, ServiceLocator.getInstance(this).mapActivityClass).setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
                .putParcelableArrayListExtra("searchResults", arrayListOf(results[pos])))
        }
        setContentView(list)
    }
}
