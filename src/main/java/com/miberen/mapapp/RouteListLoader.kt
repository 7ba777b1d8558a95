package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.loader.content.AsyncTaskLoader
import model.RouteInfo
import waypoints.RouteDatabase

/**
 * Loads the route rows of the route list. The arguments hold the where clause ("wc"), its values
 * ("wa") and the order ("ob"); none given loads every route.
 */
class RouteListLoader(ctx: Context, private val args: Bundle?) : AsyncTaskLoader<ArrayList<RouteInfo>>(ctx) {

    override fun onStartLoading() {
        forceLoad()
    }

    override fun loadInBackground(): ArrayList<RouteInfo> {
        return RouteDatabase.getInstance(context).queryRouteInfos(
            args?.getString("wc"),
            args?.getStringArray("wa"),
            args?.getString("ob"),
            null
        )
    }
}
