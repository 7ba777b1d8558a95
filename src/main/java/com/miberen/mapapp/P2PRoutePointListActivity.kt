package com.miberen.mapapp

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import waypoints.RouteDatabase
import java.util.Locale

/**
 * Lists the points of the route given as "route_id", in their order: each by its label, or by its
 * coordinates when it has none. The route's name is the title.
 */
class P2PRoutePointListActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)

        val routeId = intent.getLongExtra("route_id", -1L)
        CoroutineScope(Dispatchers.Main).launch {
            val (name, rows) = withContext(Dispatchers.IO) {
                val db = RouteDatabase.getInstance(this@P2PRoutePointListActivity)
                val points = db.getRoutePoints(routeId) ?: arrayListOf()
                db.getRouteInfo(routeId)?.name to points.mapIndexed { i, gp ->
                    "${i + 1}. " + (gp.getStringAttribute("label")?.takeIf { it.isNotBlank() }
                        ?: String.format(Locale.US, "%.5f, %.5f", gp.lat, gp.lon))
                }
            }
            title = name
            list.adapter = ArrayAdapter(this@P2PRoutePointListActivity, android.R.layout.simple_list_item_1, rows)
        }
    }
}
